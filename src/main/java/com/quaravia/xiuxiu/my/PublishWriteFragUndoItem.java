/*
 * Immutable start and end positions of one undo entry, set once at construction and read
 * afterwards through the two getters.
 */
package com.quaravia.xiuxiu.my;

/**
 * 文件说明：撤销项的起止位置
 */

class PublishWriteFragUndoItem {
    private final int start;
    private final int end;

    PublishWriteFragUndoItem(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
