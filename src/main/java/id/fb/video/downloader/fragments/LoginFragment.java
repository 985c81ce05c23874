/*
 * Shows the logged-in user's name and avatar with a login/logout button, kept current by listening
 * to the shared FacebookServer's session changes from onCreateView until onDestroyView. The button
 * only shows a notice while a session check runs; otherwise it asks to log out when the session is
 * valid or fires drawer entry 0. The alternative text opens a username/password dialog that calls
 * manualLogin. onResume, logout and a successful manual login all refresh the view by calling
 * onSessionChange with the current user.
 */
package id.fb.video.downloader.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import id.fb.video.downloader.R;
import id.fb.video.downloader.components.RoundedCorners;
import id.fb.video.downloader.model.User;
import id.fb.video.downloader.server.FacebookServer;

public class LoginFragment extends BaseFragment implements FacebookServer.SessionChangeListener {

	private ImageView logImage;
	private TextView logText;
	private Button logButton;
	private TextView alternText;
	private FacebookServer fbServer;
	private com.bumptech.glide.request.RequestOptions glideOptions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_login, container, false);

		logImage = view.findViewById(R.id.login_image);
		logText = view.findViewById(R.id.login_text);
		logButton = view.findViewById(R.id.login_button);
		alternText = view.findViewById(R.id.login_alternative);

		// The silhouette serves as both placeholder and error image, so the logged-out state,
		// which loads null, shows it too.
		glideOptions = new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.silhouette).error(R.drawable.silhouette).diskCacheStrategy(DiskCacheStrategy.RESOURCE).centerCrop()
				.transform(new RoundedCorners(getContext()));

		fbServer = FacebookServer.getInstance();
		// Paired with the removal in onDestroyView so the server stops calling into views that no
		// longer exist.
		fbServer.addSessionChangeListener(this);

		logButton.setOnClickListener(v -> {

			// While a session check is running, a click only shows a notice.
			if (fbServer.isCheckingSession()) {
				showText(R.string.checking_session, Toast.LENGTH_SHORT);
				return;
			}

			// Without a connection the click does nothing further.
			if (!getMainActivity().checkConnection()) return;

			if (fbServer.isSessionValid())
				showLogoutDialog();
			else
				getMainActivity().fireDrawerSelection(0);
		});

		alternText.setOnClickListener(v -> showLoginDialog());

		return view;
	}

	@Override
	public void onDestroyView() {
		FacebookServer.getInstance().removeSessionChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes from the server's current user on every resume, not only when a change event
		// arrives.
		this.onSessionChange(fbServer.getUser());
	}

	@Override
	public void onSessionChange(User user) {
		try {
			if (user != null) {
				logText.setText(user.name);
				logButton.setText("LOGOUT");
				com.bumptech.glide.Glide.with(this)
						.load(user.imageUrl)
						.apply(glideOptions)
						.into(logImage);

			} else {
				logText.setText("");
				// Shows the uppercase checking text while a session check runs, otherwise LOGIN.
				logButton.setText(fbServer.isCheckingSession() ? getStringSafe(R.string.checking).toUpperCase() : "LOGIN");
				com.bumptech.glide.Glide.with(this)
						.load((Object) null)
						.apply(glideOptions)
						.into(logImage);
			}

			// The alternative login link is hidden only while the session is valid.
			alternText.setVisibility(fbServer.isSessionValid() ? View.INVISIBLE : View.VISIBLE);

		} catch (Exception e) {
			// Exceptions from updating the views are reported to Crashlytics and swallowed rather
			// than propagated.
			com.crashlytics.android.Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.app_name);
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	private void showLogoutDialog() {

		new AlertDialog.Builder(getActivity())
				.setMessage(R.string.logout_message)
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
					fbServer.closeSession();

					showText(R.string.closing_session, Toast.LENGTH_SHORT);
					// Refreshes right away from whatever getUser returns after closeSession.
					onSessionChange(fbServer.getUser());
				})
				.show();
	}

	private void showLoginDialog() {

		View v = LayoutInflater.from(getActivity()).inflate(R.layout.login_dialog, null, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setView(v);

		TextView loginText = v.findViewById(R.id.loginText);
		EditText loginName = v.findViewById(R.id.login_name);
		EditText loginPass = v.findViewById(R.id.login_password);
		CheckBox showPassword = v.findViewById(R.id.show_password);

		ProgressBar progressBar = v.findViewById(R.id.loginProgressBar);

		loginText.setTextColor(Color.RED);
		loginText.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.GONE);

		// The password starts hidden; the checkbox switches between hidden and visible variations.
		loginPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		showPassword.setOnCheckedChangeListener((button, isChecked) -> {
			if (isChecked) {
				loginPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				loginPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});

		builder.setTitle("Facebook Login");
		// Not cancelable, so only Cancel or a successful login closes the dialog.
		builder.setCancelable(false);

		// non posso settare l'onclick qui altrimenti il dialogo verrà chiuso
		builder.setPositiveButton(android.R.string.ok, null);

		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
		});

		final AlertDialog dialog = builder.show();

		// The listener is set on the shown dialog's button, so a click does not close the dialog
		// by itself; only an OK login dismisses it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {

			String pass = loginPass.getText().toString();
			String name = loginName.getText().toString();

			// Both fields need at least two characters, e.g. "ab" and "x" is rejected locally with
			// no network call.
			if (name.length() >= 2 && pass.length() >= 2) {

				// Inputs stay disabled while the request runs and are re-enabled in the callback
				// whatever the result.
				progressBar.setVisibility(View.VISIBLE);
				loginText.setVisibility(View.INVISIBLE);
				loginName.setEnabled(false);
				loginPass.setEnabled(false);
				showPassword.setEnabled(false);

				FacebookServer.getInstance().manualLogin(name, pass, result -> {

					progressBar.setVisibility(View.GONE);
					loginText.setVisibility(View.VISIBLE);
					loginName.setEnabled(true);
					loginPass.setEnabled(true);
					showPassword.setEnabled(true);

					// Any result other than the three listed leaves loginText visible with
					// whatever text it held before.
					switch (result) {
						case OK:
							onSessionChange(fbServer.getUser());
							dialog.dismiss();
							break;
						case NETWORK_ERROR:
							loginText.setText(R.string.network_error);
							showText(R.string.network_error, Toast.LENGTH_SHORT);
							break;
						case SERVER_ERROR:
							loginText.setText(R.string.wrong_credentials);
							showText(R.string.wrong_credentials, Toast.LENGTH_LONG);
							break;
					}
				});
			} else {
				loginText.setText(R.string.invalid_credentials);
				loginText.setVisibility(View.VISIBLE);
			}
		});
	}
}
