/*
 * Lets a value report and accept an int index through a getter and setter.
 */
package com.velnotix.yisuobao;

public interface Indexable {
    int getIndex();

    void setIndex(int index);
}
