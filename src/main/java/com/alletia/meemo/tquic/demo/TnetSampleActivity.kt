/*
 * Entry screen for the QUIC demo. Two text fields are prefilled with a sample image URL and its
 * host. The load button starts ResultActivity with the fields' current text as the "url" and "ip"
 * extras, which ResultActivity reads in onCreate.
 */
package com.alletia.meemo.tquic.demo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.hoot.quic_test.R

class TnetSampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.quic_activity_main)
        val urlText = findViewById<EditText>(R.id.urlText)
        urlText.setText("https://media.example/sample/image.jpg");
        val postText = findViewById<EditText>(R.id.postText)
        postText.setText("media.example")

        val activity = this
        val loadButton = findViewById<Button>(R.id.load_button)
        // Both fields are read at click time, so any edits made after onCreate are what get sent.
        loadButton.setOnClickListener {
            val url = urlText.text.toString()
            val ip = postText.text.toString()
            val intent = Intent(activity, ResultActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("ip", ip)
            activity.startActivity(intent)
        }

    }

    companion object {
        private val TAG =
            TnetSampleActivity::class.java.getSimpleName()
    }
}
