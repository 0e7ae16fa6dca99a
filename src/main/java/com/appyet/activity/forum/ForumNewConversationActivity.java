/*
 * Composes a new forum conversation. The send button uses the shared submit helper, which checks
 * that recipients, subject and message are filled in and sends them through the forum manager. On
 * success the screen finishes with result 1.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.medical.news.latest.R;

/** Recipients, subject and message for ARG_MODULE_ID's forum; result 1 once sent. */
public class ForumNewConversationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.new_conversation);
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        TextView to = findViewById(R.id.forum_recipients);
        TextView subject = findViewById(R.id.forum_subject);
        TextView message = findViewById(R.id.forum_message);
        // Recipients are split on commas, with any surrounding spaces removed: "a , b,c" becomes
        // a, b and c.
        findViewById(R.id.forum_send).setOnClickListener(v -> ForumSignInActivity.submit(this, new TextView[]{to, subject, message},
                () -> appContext.forumManager.newConversation(moduleId, to.getText().toString().trim().split("\\s*,\\s*"),
                        subject.getText().toString().trim(), message.getText().toString().trim()),
                () -> {
                    // Result 1 marks a sent conversation; leaving by Up gives the default result
                    // instead.
                    setResult(1);
                    finish();
                }));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
