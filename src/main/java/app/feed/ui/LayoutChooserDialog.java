package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/** The layout chooser of a module's list: it saves the chosen layout and tells the listener. */
public class LayoutChooserDialog extends DialogFragment {
	public interface LayoutSelectionListener {
		void onLayoutSelected(String layout);
	}

	public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE",
			"CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

	public Long moduleId;
	public Module module;
	public LayoutSelectionListener listener;
	private DialogInterface.OnDismissListener onDismissListener;

	public static LayoutChooserDialog newInstance() {
		return new LayoutChooserDialog();
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
		return new MaterialAlertDialogBuilder(requireContext())
				.setSingleChoiceItems(LAYOUTS, checked, (dialog, which) -> {
					ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
					appContext.database.setModuleLayout(moduleId, LAYOUTS[which]);
					listener.onLayoutSelected(LAYOUTS[which]);
					dismiss();
				}).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
	}
}
