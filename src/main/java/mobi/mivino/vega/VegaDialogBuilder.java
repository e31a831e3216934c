/*
 * Builds the app's AlertDialogs and wraps most of them in SherlockDialogFragment subclasses, so
 * fragment-hosted dialogs are rebuilt in onCreateDialog and tied to the hosting activity. Fatal,
 * question, message and choice dialogs take their text as resource ids or as objects and report
 * results through DialogInterface listeners or the OnSelectChoiceListener. The two server dialogs
 * inflate an edit layout and keep Save disabled until the input is complete. They prefill their
 * fields once in onStart, and on Save they pass a new ServerInfo to an OnSaveServerListener
 * together with the caller's key.
 */
package mobi.mivino.vega;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.actionbarsherlock.app.SherlockDialogFragment;

import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;

public class VegaDialogBuilder {

	/**
	 * Receives the key given to the dialog factory along with the ServerInfo built from the user's
	 * input.
	 */
	static public interface OnSaveServerListener {
		public void onSaveServer(Object id, ServerInfo result);
	}

	/**
	 * Closing this dialog in any way ends the activity: OK finishes it through the listener built
	 * below, and a back-press cancel reaches onCancel here.
	 */
	static public DialogFragment createFatalDialog(final Object title, final Object msg) {
		return new SherlockDialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				return VegaDialogBuilder.createFatalDialog(getActivity(), title, msg);
			}

			@Override
			public void onCancel(DialogInterface dialog) {
				getActivity().finish();
			}

		};
	}

	/**
	 * A title or message that is an Integer is read as a string resource id; any other object is
	 * shown through toString().
	 */
	static public AlertDialog createFatalDialog(final Activity context, Object title, Object msg) {
		Builder builder = new AlertDialog.Builder(context);

		builder.setIcon(android.R.drawable.ic_dialog_alert);

		builder.setNegativeButton(R.string.btn_ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.finish();
			}
		});

		// A DialogFragment installs itself as the dialog's cancel listener, so for fragment
		// activities the fragment's onCancel finishes the activity instead of this listener.
		if (!(context instanceof FragmentActivity)) {
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					context.finish();
				}
			});
		}

		if (title instanceof Integer)
			builder.setTitle(context.getString((Integer) title));
		else
			builder.setTitle(title.toString());

		if (msg instanceof Integer)
			builder.setMessage(context.getString((Integer) msg));
		else
			builder.setMessage(msg.toString());

		return builder.create();
	}

	/**
	 * Both buttons share one handler, which must tell them apart by the button constant in which.
	 */
	static public DialogFragment createQuestionDialog(final int res_title, final int res_msg, final int res_yes,
			final int res_no, final OnClickListener handle) {
		return new SherlockDialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {

				Builder builder = new AlertDialog.Builder(getActivity());

				builder.setIcon(android.R.drawable.ic_dialog_alert);

				builder.setTitle(res_title);
				builder.setMessage(res_msg);

				builder.setPositiveButton(res_yes, handle);
				builder.setNegativeButton(res_no, handle);

				return builder.create();
			}

			// A cancel is reported as a press of the negative button, so the handler sees
			// back-press and "no" the same way.
			@Override
			public void onCancel(DialogInterface dialog) {
				handle.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}

		};
	}

	static public DialogFragment createMessageDialog(final Object title, final Object msg) {
		return new SherlockDialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Cancelability is set on the fragment, since the fragment overrides whatever the
				// dialog builder sets.
				setCancelable(true);

				return VegaDialogBuilder.createMessageDialog(getActivity(), title, msg);
			}
		};
	}

	static public AlertDialog createMessageDialog(Context context, Object title, Object msg) {
		Builder builder = new AlertDialog.Builder(context);

		builder.setIcon(android.R.drawable.ic_dialog_info);

		// OK cancels rather than dismisses, so any cancel listener runs just as for a back-press.
		builder.setPositiveButton(R.string.btn_ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		if (!(context instanceof FragmentActivity)) {
			builder.setCancelable(true);
		}

		if (title instanceof Integer)
			builder.setTitle(context.getString((Integer) title));
		else
			builder.setTitle(title.toString());

		if (msg instanceof Integer)
			builder.setMessage(context.getString((Integer) msg));
		else
			builder.setMessage(msg.toString());

		return builder.create();
	}

	/**
	 * The pin prefills the field and passes through the digit filter, so a twelve-digit pin shows
	 * as three groups.
	 */
	static public DialogFragment createRemoteServerDialog(final Object key, final String pin,
			final OnSaveServerListener save_listener) {
		return new SherlockDialogFragment() {

			@Override
			public Dialog onCreateDialog(Bundle state) {

				View v = getActivity().getLayoutInflater().inflate(R.layout.info_remote_server, null);

				final EditText edit_pin = (EditText) v.findViewById(R.id.edit_pin);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(R.string.title_edit_remote_server);

				builder.setView(v);

				OnClickListener listener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ServerInfo info = new ServerInfo();

							info.name = "";
							info.type = "remote";
							// The shown text contains group spaces; removing them stores only the
							// twelve digits as the URI.
							info.uri = edit_pin.getText().toString().replace(" ", "");
							dialog.dismiss();
							save_listener.onSaveServer(key, info);

						} else {
							dialog.cancel();
						}
					}
				};

				builder.setPositiveButton(R.string.btn_save, listener);
				builder.setNegativeButton(R.string.btn_cancel, listener);

				final AlertDialog dialog = builder.create();

				TextWatcher watcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence text, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence text, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable edit) {
						int len = edit.length();
						// Save is enabled only at the full formatted length of 14, that is three
						// groups of four digits and two spaces.
						boolean enabled = (len == 4 + 1 + 4 + 1 + 4);

						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
					}
				};

				// Accepts digits only and formats them as "dddd dddd dddd"
				InputFilter filter = new InputFilter() {

					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
							int dend) {
						// Only digits are kept, and a space is inserted before a digit that would
						// land at index 4 or 9. Typing "123456" into an empty field gives idx 0 to
						// 3 for the first four digits, then idx 4 adds a space before "5", and "6"
						// lands at idx 6, giving "1234 56". Input stops once the resulting length
						// would reach 14, and deletions yield an empty source, so they pass
						// unchanged.
						CharSequence s = source.subSequence(start, end);
						StringBuilder b = new StringBuilder();
						for (int i = 0; i < s.length(); i++) {
							char ch = s.charAt(i);
							if (ch >= '0' && ch <= '9') {
								int idx = dstart + b.length();
								if (dest.length() + idx - dend >= 4 + 1 + 4 + 1 + 4) {
									return b;
								}
								if (idx == 4 || idx == 9)
									b.append(' ');
								b.append(ch);
							}
						}
						return b;
					}
				};

				// Raw input type asks for a numeric keyboard but leaves the shown text free to
				// hold the spaces added by the filter.
				edit_pin.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				edit_pin.addTextChangedListener(watcher);
				VegaDialogBuilder.addInputFilter(edit_pin, filter);
				return dialog;
			}

			// Set after the first prefill, so later fragment restarts keep the user's edits.
			private boolean m_filled;

			@Override
			public void onStart() {
				super.onStart();
				if (m_filled)
					return; // a later start keeps what the user typed
				m_filled = true;
				// The dialog is shown by super.onStart, so the field exists here and the text
				// watcher can reach the positive button when setText fires it.
				EditText edit_pin = (EditText) getDialog().findViewById(R.id.edit_pin);
				edit_pin.setText(pin);
			}
		};
	}

	/**
	 * The uri is expected as "host:port", the same form this dialog saves.
	 */
	static public DialogFragment createStaticServerDialog(final Object key, final String uri,
			final OnSaveServerListener save_listener) {
		return new SherlockDialogFragment() {

			@Override
			public Dialog onCreateDialog(Bundle state) {

				View v = getActivity().getLayoutInflater().inflate(R.layout.info_static_server, null);

				final EditText edit_host = (EditText) v.findViewById(R.id.edit_host);
				final EditText edit_port = (EditText) v.findViewById(R.id.edit_port);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(R.string.title_edit_static_server);
				builder.setView(v);

				OnClickListener listener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ServerInfo info = new ServerInfo();

							info.name = "";
							info.type = "static";
							// The editables are joined by string concatenation, so the URI is
							// simply host text, a colon, then port text.
							info.uri = edit_host.getText() + ":" + edit_port.getText();
							dialog.dismiss();
							save_listener.onSaveServer(key, info);

						} else {
							dialog.cancel();
						}
					}
				};

				builder.setPositiveButton(R.string.btn_save, listener);
				builder.setNegativeButton(R.string.btn_cancel, listener);

				final AlertDialog dialog = builder.create();

				TextWatcher watcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence text, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence text, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable edit) {
						// Both host and port must be non-empty before Save is enabled.
						boolean enabled = edit_host.length() > 0 && edit_port.length() > 0;
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
					}
				};

				// Strips characters that are not allowed in a host name
				InputFilter filter = new InputFilter() {

					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
							int dend) {
						return source.subSequence(start, end).toString().replaceAll("[^[0-9][A-Z][a-z][\\-\\._]]", "");
					}
				};

				// One watcher serves both fields because it checks both lengths each time either
				// field changes.
				edit_host.addTextChangedListener(watcher);
				edit_port.addTextChangedListener(watcher);

				// Only the host field is filtered; the port field takes its input settings from
				// the layout.
				VegaDialogBuilder.addInputFilter(edit_host, filter);

				return dialog;
			}

			private boolean m_filled;

			@Override
			public void onStart() {
				super.onStart();
				if (m_filled)
					return; // a later start keeps what the user typed
				m_filled = true;
				EditText edit_host = (EditText) getDialog().findViewById(R.id.edit_host);
				EditText edit_port = (EditText) getDialog().findViewById(R.id.edit_port);

				if (uri == null || uri.length() == 0) {
					edit_host.setText("");
					edit_port.setText("");
				} else {
					// The part before the first colon becomes the host and the part after it
					// becomes the port.
					String args[] = uri.split(":");
					edit_host.setText(args[0]);
					edit_port.setText(args[1]);
				}
			}
		};
	}

	/**
	 * The index is the clicked position in the adapter given to the choice dialog.
	 */
	public interface OnSelectChoiceListener {
		public void onSelectChoice(ListAdapter adapt, int index);
	}

	static public DialogFragment createChoiceDialog(final int res_title, final VegaChoiceAdapter list,
			final OnSelectChoiceListener listener) {
		return new SherlockDialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(res_title);

				builder.setAdapter(list, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is dismissed before the listener runs, so the listener may
						// open another dialog at once.
						dialog.dismiss();
						listener.onSelectChoice(list, which);
					}
				});

				builder.setNegativeButton(R.string.btn_cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				AlertDialog dialog = builder.create();

				// The adapter receives the created dialog's list view, which exists once create()
				// has returned.
				list.syncListPosition(dialog.getListView());
				return dialog;
			}

		};
	}

	// Appends a filter to the ones already set on the EditText
	private static void addInputFilter(EditText edit, InputFilter filter) {
		// Existing filters, such as a length limit set by the layout, keep their order and the new
		// one is added last; one existing filter gives an array of two.
		InputFilter[] filters = edit.getFilters();
		InputFilter[] new_filters = new InputFilter[filters == null ? 1 : filters.length + 1];
		if (filters != null) {
			System.arraycopy(filters, 0, new_filters, 0, filters.length);
		}
		new_filters[new_filters.length - 1] = filter;
		edit.setFilters(new_filters);
	}
}
