package com.velnotix.ble;

public final class R
{
    private R() {
    }
}
