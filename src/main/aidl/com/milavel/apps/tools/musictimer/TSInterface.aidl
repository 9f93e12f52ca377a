package com.milavel.apps.tools.musictimer;

import com.milavel.apps.tools.musictimer.ICallback;

/** TimerService's binder: the screen hands it the callback. */
interface TSInterface {
    void setCallBack(ICallback callBack);
}
