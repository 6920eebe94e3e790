/*
 * Immutable pair holding the start and end offsets of a text span, fixed in the constructor and
 * read only through the two getters.
 */
package com.quaravia.xiuxiu.my;

/**
 * 文件说明：文本Span的起止位置
 */

class PublishWriteFragSpanPart {
    private final int spanStart;
    private final int spanEnd;

    PublishWriteFragSpanPart(int spanStart, int spanEnd) {
        this.spanStart = spanStart;
        this.spanEnd = spanEnd;
    }

    int getSpanStart() {
        return spanStart;
    }

    int getSpanEnd() {
        return spanEnd;
    }
}
