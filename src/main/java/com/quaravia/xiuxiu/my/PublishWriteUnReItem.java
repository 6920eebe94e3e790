/*
 * Holds one undo or redo record of a text edit: an operation type, a start position, two ints
 * named before and after, the matching before and after text, and an array of span objects. The
 * constructor sets everything. Only the operation type and the start can change later, through
 * their setters.
 */
package com.quaravia.xiuxiu.my;

/**
 * 文件说明：撤销重做类
 */

@SuppressWarnings("WeakerAccess")
class PublishWriteUnReItem {
    private int oprType;            //改动类型
    private int start;                //起始位置
    private final int before;
    private final int after;
    private final CharSequence beforeCs;
    private final CharSequence afterCs;
    private final Object[] spans;

    PublishWriteUnReItem(int oprType, int start, int before, int after, CharSequence beforeCs, CharSequence afterCs, Object[] spans) {
        this.oprType = oprType;
        this.start = start;
        this.before = before;
        this.after = after;
        this.beforeCs = beforeCs;
        this.afterCs = afterCs;
        this.spans = spans;
    }

    int getAfter() {
        return after;
    }

    CharSequence getAfterCs() {
        return afterCs;
    }

    int getBefore() {
        return before;
    }

    CharSequence getBeforeCs() {
        return beforeCs;
    }

    int getOprType() {
        return oprType;
    }

    Object[] getSpans() {
        // Returns the same array the item holds, not a copy, so changes made through it alter the
        // stored record.
        return spans;
    }

    public int getStart() {
        return start;
    }

    public void setOprType(int oprType) {
        this.oprType = oprType;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
