package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.diamond.platnumz.songs.R;

import app.core.helper.AsyncTaskBase;
import app.core.service.ForumService.ServiceResult;
import app.core.util.Logger;

/**
 * A forum form (sign in, new topic, new conversation): its send button sends it in the
 * background; on success the screen closes with result 1, else the server's message shows.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
	protected ApplicationContext appContext;
	protected long moduleId;

	protected abstract int getLayout();

	/** Sends the form to the forum's server. */
	protected abstract ServiceResult<?> send() throws Exception;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getApplicationContext();
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		setContentView(getLayout());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.forum_form_send).setOnClickListener(v -> new SendTask().execute());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected String field(int id) {
		return ((TextView) findViewById(id)).getText().toString().trim();
	}

	private class SendTask extends AsyncTaskBase<Void, Void, ServiceResult<?>> {
		@Override
		protected void onPreExecute() {
			findViewById(R.id.forum_form_send).setEnabled(false);
		}

		@Override
		protected ServiceResult<?> doInBackground(Void... params) {
			try {
				return send();
			} catch (Exception ex) {
				Logger.error(ex);
				return null;
			}
		}

		@Override
		protected void onPostExecute(ServiceResult<?> result) {
			findViewById(R.id.forum_form_send).setEnabled(true);
			if (result != null && result.success) {
				Toast.makeText(appContext, R.string.done, Toast.LENGTH_SHORT).show();
				setResult(1);
				finish();
			} else {
				((TextView) findViewById(R.id.forum_form_message)).setText(result != null && result.message != null
						? result.message : getString(R.string.standard_error_message));
			}
		}
	}
}
