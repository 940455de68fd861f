// Stand-in for Firebase Cloud Messaging's instance id (FCM is a server out of reach here): the token
// is made once per install and kept on the device, in the preferences file "firebase_iid".
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class InstanceIdResult(val token: String)

class FirebaseInstanceId private constructor() {
    companion object {
        private val INSTANCE = FirebaseInstanceId()
        @JvmStatic fun getInstance() = INSTANCE
    }

    fun getInstanceId(): Task<InstanceIdResult> {
        val context = try {
            FirebaseApp.getInstance().applicationContext
        } catch (e: IllegalStateException) {
            return Tasks.forException(e)
        }
        val prefs = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
        return Tasks.forResult(InstanceIdResult(token))
    }
}
