package com.renbebex.assistant

import android.app.Application
import android.content.Context

/** 应用入口：App.ctx() 给出全局 Context。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: App

        fun ctx(): Context = instance
    }
}
