/*
 * Builds a vertical list of TextView rows from a menu resource for a bottom sheet: an optional
 * disabled title row first, then one row for each visible menu item whose id is not in the hidden
 * list. A click on a row passes that row's MenuItem to the listener given at construction. Call
 * inflateMenu after the constructor; each call appends rows rather than replacing them.
 */
package app.feed.dialog;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.diamond.platnumz.songs.R;

import app.core.util.DimensionUtils;

import java.util.List;

/** The rows of a menu resource, less the hidden ids, for a bottom sheet. */
public class MenuSheetView extends LinearLayout {
	public enum MenuType {
		LIST
	}

	private final MenuItem.OnMenuItemClickListener listener;
	private final int textColor;

	public MenuSheetView(Context context, MenuType menuType, CharSequence title,
			MenuItem.OnMenuItemClickListener listener, boolean dark) {
		super(context);
		setOrientation(VERTICAL);
		this.listener = listener;
		this.textColor = ContextCompat.getColor(context, dark ? R.color.main_text_dark : R.color.main_text_light);
		if (title != null) {
			addRow(title).setEnabled(false);
		}
	}

	public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
		// The PopupMenu is never shown; it only supplies a Menu to inflate the resource into.
		PopupMenu popup = new PopupMenu(getContext(), this);
		popup.getMenuInflater().inflate(menuRes, popup.getMenu());
		Menu menu = popup.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && !hiddenIds.contains(item.getItemId())) {
				// The listener's return value is ignored.
				addRow(item.getTitle()).setOnClickListener(v -> listener.onMenuItemClick(item));
			}
		}
	}

	private TextView addRow(CharSequence text) {
		TextView row = new TextView(getContext());
		// Every row, title included, gets 16dp padding on all sides.
		int padding = DimensionUtils.dpToPx(getContext(), 16);
		row.setPadding(padding, padding, padding, padding);
		row.setTextColor(textColor);
		row.setTextSize(16);
		row.setText(text);
		addView(row);
		return row;
	}
}
