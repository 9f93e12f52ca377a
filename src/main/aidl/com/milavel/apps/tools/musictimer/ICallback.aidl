package com.milavel.apps.tools.musictimer;

/** TimerService's calls to the bound screen. */
interface ICallback {
    void update(int residueTime);
    void onServiceStatusChanged(boolean running);
}
