package com.brarelix.we.mms

import android.app.Application
import android.util.Log
import app.schedule.work.PeriodicWorkHelper

class App : Application() {
    override fun onCreate() {
        super.onCreate()

        // Checking if User is logged in
        val sharedPreferences = getSharedPreferences("userData", MODE_PRIVATE)
        // A missing key and an empty value both count as logged out, so no periodic work is
        // scheduled until cookies are saved.
        if (sharedPreferences.getString("cookies", "") != "") {
            // User is logged in
            // Scheduling the periodic request with Work Manager
            val workHelper = PeriodicWorkHelper(this)
            // The request is built fresh on every launch; its id is only logged here.
            val workRequest = workHelper.buildRequest()
            workHelper.enqueue(workRequest)
            Log.d("WorkManagerHelper", "initApplication(), PeriodicWorkRequest Id: ${workRequest.id}")
        }
    }
}
