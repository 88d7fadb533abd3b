/*
 * Two message channels, SMS and EMAIL; toString yields the constant's name.
 */
package com.pelnetra.monsta.enums;

public enum SendType {
    SMS,
    EMAIL;

    @Override
    public String toString() {
        return super.toString();
    }
}
