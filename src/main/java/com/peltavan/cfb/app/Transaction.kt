package com.peltavan.cfb.app

import android.content.Context

import com.google.gson.Gson

import java.util.UUID

data class Transaction(
    val txId: String
) {
    companion object {

        private val gson = Gson()

        /**
         * The id takes the form "app_<opName>_<random UUID>".
         */
        fun generateTransaction(opName:String) : Transaction  {

            val txId = UUID.randomUUID().toString()
            return Transaction("app_${opName}_${txId}")
        }

        /**
         * One-shot: the stored transaction is removed once read, so a repeat load generates a new
         * one.
         */
        fun load(context: Context, requestCode: Int, fallbackOpName: String): Transaction {

            // load current transaction from state and clean it
            val serTx = State.getSerTx(context, requestCode) ?: return generateTransaction(fallbackOpName)

            State.setSerTx(context, requestCode, null)
            return gson.fromJson(serTx, Transaction::class.java)
        }

        fun save(context: Context, tx: Transaction, requestCode: Int) {
            State.setSerTx(context, requestCode, gson.toJson(tx))
        }
    }
}
