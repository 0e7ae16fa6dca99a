/*
 * Shows the messages of one private conversation. The conversation comes from the shared forum
 * session and the module id from the intent, and the messages are fetched on a background task.
 * Each row shows the author and a short date-time above the message text. A failed fetch leaves
 * the empty view showing and raises a toast with the server message or the standard error.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.medical.news.latest.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.core.common.BackgroundTask;
import app.core.data.model.Conversation;
import app.core.service.result.ServiceResult;

/** The messages (author, time, text) of forumSession.selectedConversation in ARG_MODULE_ID's forum. */
public class ForumConversationActivity extends AppCompatActivity {
    public ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // Whoever starts this screen must set selectedConversation first, because the title and
        // the message request both read it, and a null value would throw here.
        Conversation conversation = appContext.forumSession.selectedConversation;
        // A missing extra becomes module id 0.
        long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setTitle(conversation.title);
        listView = findViewById(R.id.list);
        View progress = findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        // Short date and time in the device locale, created once and reused by every row.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        new BackgroundTask<Void, Void, ServiceResult<List<Map<String, Object>>>>() {
            @Override
            public ServiceResult<List<Map<String, Object>>> doInBackground(Void... params) {
                return appContext.forumManager.getMessages(moduleId, conversation.id);
            }

            @Override
            public void onPostExecute(ServiceResult<List<Map<String, Object>>> result) {
                progress.setVisibility(View.GONE);
                // This is set before any adapter exists, so on failure the empty view stays
                // visible under the toast.
                listView.setEmptyView(findViewById(R.id.empty));
                if (!result.success) {
                    Toast.makeText(ForumConversationActivity.this, result.message != null ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    return;
                }
                listView.setAdapter(new ArrayAdapter<Map<String, Object>>(ForumConversationActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, result.data) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = super.getView(position, convertView, parent);
                        Map<String, Object> message = getItem(position);
                        ((TextView) row.findViewById(android.R.id.text1)).setText(message.get("author") + " · " + format.format((Date) message.get("date")));
                        ((TextView) row.findViewById(android.R.id.text2)).setText((String) message.get("text"));
                        return row;
                    }
                });
            }
        }.execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
