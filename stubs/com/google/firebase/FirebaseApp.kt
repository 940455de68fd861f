// Stand-in for the Firebase client's app object (Firebase is a server out of reach here): it only
// records that the app was initialized, with the application's context.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var instance: FirebaseApp? = null

        /**
         * Always creates the app here; the real initializeApp gives null without Firebase options
         * resources.
         */
        @JvmStatic fun initializeApp(context: Context): FirebaseApp =
                instance ?: FirebaseApp(context.applicationContext).also { instance = it }

        @JvmStatic fun getInstance(): FirebaseApp =
                instance ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process")
    }
}
