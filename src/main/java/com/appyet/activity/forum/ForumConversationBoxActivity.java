/*
 * Hosts the conversation list for one forum module in the activity's content view and opens a
 * selected conversation in ForumConversationActivity. Results of the compose screen, requested
 * with code 8, are handed on to the fragment.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.medical.news.latest.R;

import app.forum.browse.ConversationBoxFragment;

/** Hosts ConversationBoxFragment for ARG_MODULE_ID; opened from the forum's Conversations menu item. */
public class ForumConversationBoxActivity extends AppCompatActivity implements ConversationBoxFragment.OnConversationSelectedListener {
    public ConversationBoxFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.conversations);
        // After recreation the fragment manager already holds the list under this tag. Reusing it
        // avoids a second copy and keeps the field pointing at the live fragment.
        fragment = (ConversationBoxFragment) getSupportFragmentManager().findFragmentByTag("ConversationBoxFragment");
        if (fragment == null) {
            fragment = new ConversationBoxFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "ConversationBoxFragment").commit();
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // Only the module id is passed; the conversation screen reads which conversation to show
        // from the shared forum session.
        startActivity(new Intent(this, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", moduleId));
    }

    /** The fragment starts the compose screen (request 8) through this activity. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8) fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
