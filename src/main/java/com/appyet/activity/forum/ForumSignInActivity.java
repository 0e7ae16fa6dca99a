/*
 * Signs in to one forum module and holds submit, the form helper that this screen and the
 * new-conversation screen share. submit rejects blank fields with a toast and runs the request on
 * a background task. It then either runs the success action or shows the failure message and
 * leaves the form open.
 */
package com.appyet.activity.forum;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.medical.news.latest.R;

import java.util.function.Supplier;

import app.core.common.BackgroundTask;
import app.core.service.result.ServiceResult;

/** User name and password for ARG_MODULE_ID's forum; finishes once signed in. */
public class ForumSignInActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.forum_sign_in);
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        TextView name = findViewById(R.id.forum_user_name);
        TextView password = findViewById(R.id.forum_password);
        findViewById(R.id.forum_send).setOnClickListener(v -> submit(this, new TextView[]{name, password},
                () -> appContext.forumManager.signIn(moduleId, name.getText().toString().trim(), password.getText().toString()), this::finish));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Runs send unless a field is empty and then done on success; else says why and stays. */
    static void submit(Activity activity, TextView[] fields, Supplier<ServiceResult<?>> send, Runnable done) {
        for (TextView field : fields) {
            // Checking stops at the first blank field, so only one toast shows and nothing is
            // sent.
            if (field.getText().toString().trim().isEmpty()) {
                Toast.makeText(activity, R.string.forum_empty_field, Toast.LENGTH_LONG).show();
                return;
            }
        }
        new BackgroundTask<Void, Void, ServiceResult<?>>() {
            @Override
            public ServiceResult<?> doInBackground(Void... params) {
                return send.get();
            }

            @Override
            public void onPostExecute(ServiceResult<?> result) {
                if (result.success) done.run();
                else Toast.makeText(activity, result.message != null ? result.message : activity.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }
}
