/*
 * Builds the settings screen and wires each row found in the inflated layout to its own click
 * handler. Device-only switches and format choices are stored in the SharedPreferences from
 * AppPreferences, while account settings are fetched by key through loadUserPreferences, offered
 * in a single-choice dialog, and sent back through saveUserPreferences. Both network paths, and
 * the protect-code change, send a reply whose error code is "12" to updateToken; other save
 * replies go to onSaveUserPreferences, which shows either the error or a saved toast. onCreate
 * must run before onCreateView, since the listeners read mPreferences, and the request helpers
 * need the view, because they take its context for the progress dialog and for AQuery.
 */
package tv.quavonia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import iptv.quavonia.tv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.quavonia.app.activity.SpeedtestActivity;
import tv.quavonia.app.content.ProtectDialogs;
import tv.quavonia.app.keymapper.KeyMapperActivity;
import tv.quavonia.app.utils.ServerConfig;

public class MainSettingsFragment extends AppFragment {

	/**
	 * Root view kept after onCreateView returns, so the request helpers and onSaveUserPreferences
	 * can still build progress dialogs and toasts from its context.
	 */
	private View mView;
	/**
	 * Message from the latest save reply. onSaveUserPreferences clears it at the start of each
	 * call, and a non-empty value after parsing means a failure toast instead of the saved toast.
	 */
	private String mError = "";
	/**
	 * New protect code held between sending changeUserProtectCode and getting its reply. A later
	 * call replaces it, so it always holds the code from the most recent change request.
	 */
	private String tmpNewCode;
	private SharedPreferences mPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here, before onCreateView builds any listener, because every toggle and format
		// dialog below reads or writes through this object.
		mPreferences = AppPreferences.getPreferences(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_main_settings, container, false);
		mView = view;
		
		// Back key pops the child fragment back stack
		view.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        Log.d("MainSettingsFragment", "onKey Event");
		        // Only the back key's ACTION_UP is consumed. ACTION_DOWN and every other key
		        // return false, so the event goes on to the normal handling.
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		            if (event.getAction() == KeyEvent.ACTION_UP) {
		            	// With an empty child back stack the listener returns false, so the host
		            	// activity handles back as usual.
		            	if (getChildFragmentManager().getBackStackEntryCount() > 0) {
		            		getChildFragmentManager().popBackStack();
		            		return true;
		            	}
		            }
		        }		        
		        return false;
		    }
		});
		
		// Each row is looked up and null-checked before wiring, so a layout that lacks a row
		// simply skips that setting.
		CheckedTextView settingsAutomaticLogin = (CheckedTextView) view.findViewById(R.id.settingsAutomaticLogin);
		if (settingsAutomaticLogin != null) {
			// Auto-login counts as on when the key has never been written.
			settingsAutomaticLogin.setChecked( mPreferences.getBoolean("appAutoLogin", true) );
			settingsAutomaticLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckedTextView check = (CheckedTextView) v;
					// The box is toggled first, and its new state is what gets stored. commit
					// writes synchronously before the click returns.
					check.toggle();
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putBoolean("appAutoLogin", check.isChecked());
					editor.commit();
				}
			});
		}

		CheckedTextView settingsAlternativeServer = (CheckedTextView) view.findViewById(R.id.settingsAlternativeServer);
		if (settingsAlternativeServer != null) {
			// The alternative-server flag is read from and written to ServerConfig, not
			// mPreferences. A fresh ServerConfig is built for each read and each write.
			settingsAlternativeServer.setChecked(new ServerConfig(getActivity()).isUseAlternativeServer());
			settingsAlternativeServer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckedTextView check = (CheckedTextView) v;
					check.toggle();
					new ServerConfig(getActivity()).setUseAlternativeServer(check.isChecked());
				}
			});
		}

		CheckedTextView settingsStartOnReboot = (CheckedTextView) view.findViewById(R.id.settingsStartOnReboot);
		if (settingsStartOnReboot != null) {
			// Start on reboot also counts as on when the key is missing.
			settingsStartOnReboot.setChecked( mPreferences.getBoolean("appStartOnReboot", true) );
			settingsStartOnReboot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckedTextView check = (CheckedTextView) v;
					check.toggle();
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putBoolean("appStartOnReboot", check.isChecked());
					editor.commit();
				}
			});
		}
		
		CheckedTextView settingsAutomaticProtectCode = (CheckedTextView) view.findViewById(R.id.settingsAutomaticProtectCode);
		if (settingsAutomaticProtectCode != null) {
			// Auto-protect defaults to off. Turning it on needs the account's protect code, while
			// turning it off does not.
			settingsAutomaticProtectCode.setChecked( mPreferences.getBoolean("appAutoProtect", false) );
			settingsAutomaticProtectCode.setOnClickListener(new View.OnClickListener() {

				// Server key under which the account's protect code is fetched.
				private final String SETTINGS_VARNAME = "pcode";

				@Override
				public void onClick(View v) {
					final CheckedTextView check = (CheckedTextView) v;
					// Box unchecked: the user is turning auto-protect on. The code is fetched from
					// the server on every click, with no caching, and the box changes only after
					// the user types a matching code.
					if (!check.isChecked()) {
						loadUserPreferences(SETTINGS_VARNAME, new AjaxCallback<JSONObject>() {

							// Holds the last reply for this request only. Nothing reads it again
							// after the callback.
							JSONObject settings;
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								if (json != null) {
									settings = json;
									try {
										// The code is read from settings.value. A reply missing
										// either key throws JSONException, which is printed, and
										// no input dialog appears.
										checkProtectCode(settings.getJSONObject("settings").getString("value"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									// Fail
									settings = null;
									// A null reply means the request failed. The toast appends the
									// AjaxStatus code to the shared error text.
									Toast.makeText(getView().getContext(), getString(R.string.toast_ajax_error) + status.getCode(), Toast.LENGTH_LONG).show();
								}
							}
							
							private void checkProtectCode(final String protectCode) {
								// Asks the user for the code and compares it with the value from
								// the server. Cancel does nothing, so the box stays unchecked.
								new ProtectDialogs(getActivity()).showCodeInput(new ProtectDialogs.ProtectDialogListener() {
									@Override
									public void onOkClick(String pcode, boolean isLong) {
										// Exact, case-sensitive string match. On success the box
										// is toggled on, and both the flag and the entered code
										// are stored locally as "protect_code". On a mismatch the
										// box stays unchecked and a wrong-password toast is shown.
										if (pcode.equals(protectCode)) {
											check.toggle();
											SharedPreferences.Editor editor = mPreferences.edit();
											editor.putBoolean("appAutoProtect", check.isChecked());
											editor.putString("protect_code", pcode);
											editor.commit();
										} else {
											Toast.makeText(getActivity(), R.string.toast_wrong_pass, Toast.LENGTH_SHORT).show();
										}
									}
									@Override
									public void onCancel() {}
								}, false);
							}
						});
					} else {
						// Box checked: turning auto-protect off needs no code. The stored
						// "protect_code" is left as it was.
						check.toggle();
						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putBoolean("appAutoProtect", check.isChecked());
						editor.commit();
					}
				}
			});
		}

		View settingsChangePass = view.findViewById(R.id.settingsChangePass);
		if (settingsChangePass != null) {
			settingsChangePass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog collects the old and new codes. OK hands them to
					// changeUserProtectCode, which sends them and updates the local copy once the
					// server accepts.
					new ProtectDialogs(getActivity()).showChangePass(new ProtectDialogs.ChanePassDialogListener() {
						
						@Override
						public void onOkClick(String oldCode, String newCode) {
							changeUserProtectCode(oldCode, newCode);
						}

						@Override
						public void onCancel() {
							
						}
					});
				}
			});
		}

		View settingsAltPlayer = view.findViewById(R.id.settingsAltPlayer);
		if (settingsAltPlayer != null) {
			settingsAltPlayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens a store details page through a market URI. Any exception from
					// startActivity, such as no app handling the URI, is caught, so the click then
					// does nothing.
					try {
						Intent mxplayerIntent = new Intent(Intent.ACTION_VIEW);
						mxplayerIntent.setData(Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
						startActivity(mxplayerIntent);
					} catch (Exception e) {
					}
				}
			});
		}

		View settingsSpeedtest = view.findViewById(R.id.settingsSpeedtest);
		if (settingsSpeedtest != null) {
			settingsSpeedtest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the speed test with extra_auth set to true.
					Intent intent = new Intent(getActivity(), SpeedtestActivity.class);
					intent.putExtra("extra_auth", true);
					startActivity(intent);
				}
			});
		}

		View settingsKeyMapper = view.findViewById(R.id.settingsKeyMapper);
		if (settingsKeyMapper != null) {
			settingsKeyMapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), KeyMapperActivity.class);
					startActivity(intent);
				}
			});
		}

		View settingsProtectCode = view.findViewById(R.id.settingsProtectCode);
		if (settingsProtectCode != null) {
			settingsProtectCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This row only shows a fixed toast; it stores nothing and sends nothing.
					Toast.makeText(getActivity(), "Click Settings ProtectionCode", Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		View settingsStreamVideoFormat = view.findViewById(R.id.settingsStreamVideoFormat);
		if (settingsStreamVideoFormat != null) {
			settingsStreamVideoFormat.setOnClickListener(new View.OnClickListener() {
				
				// Stored locally as an index into R.array.video_formats, not as the label. The
				// index defaults to 0 when the key has never been saved.
				private final String SETTINGS_VARNAME = "video_format";
				int mSelectedItemTmp = 0;
				
				@Override
				public void onClick(View v) {
					showDialog();
				}

				private void showDialog() {
					// OK without a new pick keeps the marked item, the one the player uses.
					mSelectedItemTmp = mPreferences.getInt(SETTINGS_VARNAME, 0);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.settings_video_format);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Saves the index chosen in this dialog. apply writes in the
							// background, and Cancel leaves the stored value as it was.
							mPreferences.edit().putInt(SETTINGS_VARNAME, mSelectedItemTmp).apply();
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setSingleChoiceItems(R.array.video_formats, mSelectedItemTmp, new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Each tap only records the index. Nothing is stored until OK is
							// pressed.
							mSelectedItemTmp = item;
						}
					});
					builder.create().show();
				}
				
			});
		}
		
		View settingsArchiveVideoFormat = view.findViewById(R.id.settingsArchiveVideoFormat);
		if (settingsArchiveVideoFormat != null) {
			settingsArchiveVideoFormat.setOnClickListener(new View.OnClickListener() {
				
				// Archive format is a separate local index into R.array.video_formats2.
				private final String SETTINGS_VARNAME = "video_format_archive";
				int mSelectedItemTmp = 0;
				
				@Override
				public void onClick(View v) {
					showDialog();
				}

				private void showDialog() {
					// OK without a new pick keeps the marked item, the one the player uses.
					mSelectedItemTmp = mPreferences.getInt(SETTINGS_VARNAME, 1);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.settings_video_format2);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mPreferences.edit().putInt(SETTINGS_VARNAME, mSelectedItemTmp).apply();
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setSingleChoiceItems(R.array.video_formats2, mSelectedItemTmp, new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							mSelectedItemTmp = item;
						}
					});
					builder.create().show();
				}
				
			});
		}
		
		View settingsBufferTime = view.findViewById(R.id.settingsBufferTime);
		if (settingsBufferTime != null) {
			settingsBufferTime.setOnClickListener(new View.OnClickListener() {
				
				// Account setting on the server. After the first successful load the reply and the
				// option lists are cached in this listener, so later clicks open the dialog
				// without a network request. A failed load leaves settings null, so the next click
				// tries again.
				private final String SETTINGS_VARNAME = "http_caching";

				private ArrayList<String> mPrefOptions;
				private ArrayList<String> mPrefValues;
				private int mSelectedItem = -1;
				private int mSelectedItemTmp = -1;
				private JSONObject settings, mSettings;
				private String mSettingsValue;
				private JSONArray mSettingsList;
				
				@Override
				public void onClick(View v) {
					if (settings == null) {
						loadUserPreferences(SETTINGS_VARNAME, new AjaxCallback<JSONObject>() {
							
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								if (json != null) {
									settings = json;
									showDialog();
								} else {
									// Fail
									settings = null;
									Toast.makeText(getView().getContext(), getString(R.string.toast_ajax_error) + status.getCode(), Toast.LENGTH_LONG).show();
								}
							}
						});
					} else {
						showDialog();
					}
				}

				// Options are built only once per listener, on the first call after a load. If
				// settings.value or settings.list is missing, the method returns silently,
				// mPrefOptions stays null, and the next click parses the cached reply again.
				private void showDialog() {
					if (mPrefOptions == null) {
						try {
							mSettings = settings.getJSONObject("settings");
							mSettingsValue = mSettings.getString("value");
							mSettingsList = mSettings.getJSONArray("list");
						} catch (JSONException jsone) {
							return;
						}
						
						mPrefOptions = new ArrayList<String>();
						mPrefValues = new ArrayList<String>();
						// Options and stored values are the same strings here. mSelectedItem
						// becomes the index whose text equals the server's current value. For a
						// list ["2","5","10"] with value "5" it is 1; with no match it stays -1
						// and the dialog opens with nothing checked.
						for (int i = 0; i < mSettingsList.length(); i++) {
							try {
								String item = mSettingsList.getString(i);
								mPrefOptions.add( item );
								mPrefValues.add( item );
								if (mSettingsValue.equals(item)) {
									mSelectedItem = i;
								}
							} catch (JSONException e) {
								// An entry that cannot be read as a string is left out of both
								// lists.
								continue;
							}
						}
					}
					// Reset on every opening, so pressing OK without tapping an item sends nothing
					// to the server.
					mSelectedItemTmp = -1;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.settings_buffertime);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (mSelectedItemTmp >= 0) {
										mSelectedItem = mSelectedItemTmp;
										// mSelectedItem is updated when the request is sent, not
										// when the server confirms. The next opening of this
										// cached dialog marks this choice, and the value string,
										// not its index, is what is saved.
										saveUserPreferences(SETTINGS_VARNAME, mPrefValues.get(mSelectedItem));
									}
								}
							});
					builder.setNegativeButton(android.R.string.cancel, null);
					// toArray with a CharSequence array gives the item type that
					// setSingleChoiceItems takes. mSelectedItem of -1 shows no item checked.
					builder.setSingleChoiceItems(
							mPrefOptions.toArray(new CharSequence[mPrefOptions.size()]), mSelectedItem,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									mSelectedItemTmp = item;
								}
							});
					builder.create().show();
				}
				
			});
		}
		
		CheckedTextView remindSlow = (CheckedTextView) view.findViewById(R.id.slowRemind);
		// Slow-connection reminder defaults to on, and it is saved with apply rather than commit.
		remindSlow.setChecked(mPreferences.getBoolean("slow_remind", true));
		remindSlow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckedTextView item = (CheckedTextView) v;
				item.toggle();
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("slow_remind", item.isChecked());
				editor.apply();
			}
		});
		
		View settingsServer = view.findViewById(R.id.settingsServer);
		if (settingsServer != null) {
			settingsServer.setOnClickListener(new View.OnClickListener() {
				
				// Stream server list. Unlike the other server settings, every click reloads from
				// the server and rebuilds the lists, so the dialog always reflects the latest
				// server list.
				private final String SETTINGS_VARNAME = "stream_server";

				private ArrayList<String> mPrefOptions;
				private ArrayList<String> mPrefValues;
				private int mSelectedItem = -1;
				private int mSelectedItemTmp = -1;
				private JSONObject settings, mSettings;
				private String mSettingsValue;
				private JSONArray mSettingsList;
				
				@Override
				public void onClick(View v) {
					loadUserPreferences(SETTINGS_VARNAME, new AjaxCallback<JSONObject>() {
						
						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							if (json != null) {
								// Success
								settings = json;
								showDialog();
							} else {
								// Fail
								settings = null;
								Toast.makeText(getView().getContext(), getString(R.string.toast_ajax_error) + status.getCode(), Toast.LENGTH_LONG).show();
							}
						}
					});
				}

				// The lists are rebuilt from the new reply on every call. A reply missing
				// settings.value or settings.list ends the method with no dialog.
				private void showDialog() {
					try {
						mSettings = settings.getJSONObject("settings");
						mSettingsValue = mSettings.getString("value");
						mSettingsList = mSettings.getJSONArray("list");
					} catch (JSONException jsone) {
						return;
					}
					
					mPrefOptions = new ArrayList<String>();
					mPrefValues = new ArrayList<String>();
					for (int i = 0; i < mSettingsList.length(); i++) {
						try {
							JSONObject item = mSettingsList.getJSONObject(i);
							String ip = item.getString("ip");
							String descr = item.getString("descr");
							mPrefOptions.add( descr );
							mPrefValues.add( ip );
							if (mSettingsValue.equals(ip)) {
								mSelectedItem = i;
							}
						} catch (JSONException e) {
							continue;
						}
					}
					mSelectedItemTmp = -1;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.settings_server);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (mSelectedItemTmp >= 0) {
										mSelectedItem = mSelectedItemTmp;
										// Saves the ip at the chosen index, not the label the user
										// saw.
										saveUserPreferences(SETTINGS_VARNAME, mPrefValues.get(mSelectedItem));
									}
								}
							});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setSingleChoiceItems(
							mPrefOptions.toArray(new CharSequence[mPrefOptions.size()]), mSelectedItem,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									mSelectedItemTmp = item;
								}
							});
					builder.create().show();
					
				}
			});
		}

		View settingsDelay = view.findViewById(R.id.settingsDelay);
		if (settingsDelay != null) {
			settingsDelay.setOnClickListener(new View.OnClickListener() {
				
				// Delay setting under "timeshift". It uses the same load-once and cache flow as
				// buffer time: server reply cached, plain-string options built once, and OK
				// without a tap saving nothing.
				private final String SETTINGS_VARNAME = "timeshift";

				private ArrayList<String> mPrefOptions;
				private ArrayList<String> mPrefValues;
				private int mSelectedItem = -1;
				private int mSelectedItemTmp = -1;
				private JSONObject settings, mSettings;
				private String mSettingsValue;
				private JSONArray mSettingsList;
			
				
				@Override
				public void onClick(View v) {
					if (settings == null) {
						loadUserPreferences(SETTINGS_VARNAME, new AjaxCallback<JSONObject>() {
							
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								if (json != null) {
									// Success
									settings = json;
									showDialog();
								} else {
									// Fail
									settings = null;
									Toast.makeText(getView().getContext(), getString(R.string.toast_ajax_error) + status.getCode(), Toast.LENGTH_LONG).show();
								}
							}
						});
					} else {
						showDialog();
					}
				}

				private void showDialog() {

					// Parsed only on the first opening after a successful load. Afterwards the
					// cached lists and the last chosen index are reused.
					if (mPrefOptions == null) {
						try {
							mSettings = settings.getJSONObject("settings");
							mSettingsValue = mSettings.getString("value");
							mSettingsList = mSettings.getJSONArray("list");
						} catch (JSONException jsone) {
							return;
						}
						
						mPrefOptions = new ArrayList<String>();
						mPrefValues = new ArrayList<String>();
						for (int i = 0; i < mSettingsList.length(); i++) {
							try {
								String item = mSettingsList.getString(i);
								mPrefOptions.add( item );
								mPrefValues.add( item );
								if (mSettingsValue.equals(item)) {
									mSelectedItem = i;
								}
							} catch (JSONException e) {
								continue;
							}
						}
					}

					mSelectedItemTmp = -1;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.settings_delay);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (mSelectedItemTmp >= 0) {
										mSelectedItem = mSelectedItemTmp;
										// Sends the chosen string to the server under "timeshift".
										// The result toast comes from onSaveUserPreferences.
										saveUserPreferences(SETTINGS_VARNAME, mPrefValues.get(mSelectedItem));
									}
								}
							});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setSingleChoiceItems(
							mPrefOptions.toArray(new CharSequence[mPrefOptions.size()]), mSelectedItem,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									mSelectedItemTmp = item;
								}
							});
					builder.create().show();
				}

			});
		}

		View settingsBitrateVideoteka = view.findViewById(R.id.settingsBitrateVideoteka);
		if (settingsBitrateVideoteka != null) {
			settingsBitrateVideoteka.setOnClickListener(new View.OnClickListener() {
				
				// Video-library bitrate under "vod_bitrate", using the same cached single-choice
				// flow with identical option text and saved value.
				private final String SETTINGS_VARNAME = "vod_bitrate";

				private ArrayList<String> mPrefOptions;
				private ArrayList<String> mPrefValues;
				private int mSelectedItem = -1;
				private int mSelectedItemTmp = -1;
				private JSONObject settings, mSettings;
				private String mSettingsValue;
				private JSONArray mSettingsList;
				
				@Override
				public void onClick(View v) {
					if (settings == null) {
						loadUserPreferences(SETTINGS_VARNAME, new AjaxCallback<JSONObject>() {
							
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								if (json != null) {
									// Success
									settings = json;
									showDialog();
								} else {
									// Fail
									settings = null;
									Toast.makeText(getView().getContext(), getString(R.string.toast_ajax_error) + status.getCode(), Toast.LENGTH_LONG).show();
								}
							}
						});
					} else {
						showDialog();
					}
				}

				private void showDialog() {
					// Built once from settings.list, and the current value from settings.value
					// picks the checked row. With no match, nothing is checked.
					if (mPrefOptions == null) {
						try {
							mSettings = settings.getJSONObject("settings");
							mSettingsValue = mSettings.getString("value");
							mSettingsList = mSettings.getJSONArray("list");
						} catch (JSONException jsone) {
							return;
						}
						
						mPrefOptions = new ArrayList<String>();
						mPrefValues = new ArrayList<String>();
						for (int i = 0; i < mSettingsList.length(); i++) {
							try {
								String item = mSettingsList.getString(i);
								mPrefOptions.add( item );
								mPrefValues.add( item );
								if (mSettingsValue.equals(item)) {
									mSelectedItem = i;
								}
							} catch (JSONException e) {
								continue;
							}
						}
					}
					mSelectedItemTmp = -1;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.settings_bitrate_videoteka);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (mSelectedItemTmp >= 0) {
										mSelectedItem = mSelectedItemTmp;
										// Saves the chosen bitrate string under "vod_bitrate".
										saveUserPreferences(SETTINGS_VARNAME, mPrefValues.get(mSelectedItem));
									}
								}
							});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setSingleChoiceItems(
							mPrefOptions.toArray(new CharSequence[mPrefOptions.size()]), mSelectedItem,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									mSelectedItemTmp = item;
								}
							});
					builder.create().show();
				}
				
			});
		}

		View settingsBitrateSd = view.findViewById(R.id.settingsBitrateSd);
		if (settingsBitrateSd != null) {
			settingsBitrateSd.setOnClickListener(new View.OnClickListener() {
				
				// SD live bitrate under "bitrate", using the same cached load, build-once and
				// save-on-OK flow as the other bitrate rows.
				private final String SETTINGS_VARNAME = "bitrate";

				private ArrayList<String> mPrefOptions;
				private ArrayList<String> mPrefValues;
				private int mSelectedItem = -1;
				private int mSelectedItemTmp = -1;
				private JSONObject settings, mSettings;
				private String mSettingsValue;
				private JSONArray mSettingsList;
				
				@Override
				public void onClick(View v) {
					if (settings == null) {
						loadUserPreferences(SETTINGS_VARNAME, new AjaxCallback<JSONObject>() {
							
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								if (json != null) {
									// Success
									settings = json;
									showDialog();
								} else {
									// Fail
									settings = null;
									Toast.makeText(getView().getContext(), getString(R.string.toast_ajax_error) + status.getCode(), Toast.LENGTH_LONG).show();
								}
							}
						});
					} else {
						showDialog();
					}
				}

				private void showDialog() {
					// A JSONException while reading settings leaves the lists unbuilt, so the next
					// click retries parsing the cached reply.
					if (mPrefOptions == null) {
						try {
							mSettings = settings.getJSONObject("settings");
							mSettingsValue = mSettings.getString("value");
							mSettingsList = mSettings.getJSONArray("list");
						} catch (JSONException jsone) {
							return;
						}
						
						mPrefOptions = new ArrayList<String>();
						mPrefValues = new ArrayList<String>();
						for (int i = 0; i < mSettingsList.length(); i++) {
							try {
								String item = mSettingsList.getString(i);
								mPrefOptions.add( item );
								mPrefValues.add( item );
								if (mSettingsValue.equals(item)) {
									mSelectedItem = i;
								}
							} catch (JSONException e) {
								continue;
							}
						}
					}
					mSelectedItemTmp = -1;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.settings_bitrate_sd);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (mSelectedItemTmp >= 0) {
										mSelectedItem = mSelectedItemTmp;
										// Only a tapped item is saved, and its string goes to the
										// server as val.
										saveUserPreferences(SETTINGS_VARNAME, mPrefValues.get(mSelectedItem));
									}
								}
							});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setSingleChoiceItems(
							mPrefOptions.toArray(new CharSequence[mPrefOptions.size()]), mSelectedItem,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									mSelectedItemTmp = item;
								}
							});
					builder.create().show();
				}
				
			});
		}

		View settingsBitrateHD = view.findViewById(R.id.settingsBitrateHD);
		if (settingsBitrateHD != null) {
			settingsBitrateHD.setOnClickListener(new View.OnClickListener() {
				
				// HD live bitrate under "bitratehd", using the same cached flow.
				private final String SETTINGS_VARNAME = "bitratehd";

				private ArrayList<String> mPrefOptions;
				private ArrayList<String> mPrefValues;
				private int mSelectedItem = -1;
				private int mSelectedItemTmp = -1;
				private JSONObject settings, mSettings;
				private String mSettingsValue;
				private JSONArray mSettingsList;
				
				@Override
				public void onClick(View v) {
					if (settings == null) {
						loadUserPreferences(SETTINGS_VARNAME, new AjaxCallback<JSONObject>() {
							
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								if (json != null) {
									// Success
									settings = json;
									showDialog();
								} else {
									// Fail
									settings = null;
									// On failure this row's toast text is the literal "Error:"
									// followed by the status code, not the shared error string the
									// other rows use.
									Toast.makeText(getView().getContext(), "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
								}
							}
						});
					} else {
						showDialog();
					}
				}

				private void showDialog() {
					if (mPrefOptions == null) {
						try {
							mSettings = settings.getJSONObject("settings");
							mSettingsValue = mSettings.getString("value");
							mSettingsList = mSettings.getJSONArray("list");
						} catch (JSONException jsone) {
							return;
						}
						
						mPrefOptions = new ArrayList<String>();
						mPrefValues = new ArrayList<String>();
						for (int i = 0; i < mSettingsList.length(); i++) {
							try {
								String item = mSettingsList.getString(i);
								mPrefOptions.add( item );
								mPrefValues.add( item );
								if (mSettingsValue.equals(item)) {
									mSelectedItem = i;
								}
							} catch (JSONException e) {
								continue;
							}
						}
					}
					mSelectedItemTmp = -1;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.settings_bitrate_hd);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (mSelectedItemTmp >= 0) {
										mSelectedItem = mSelectedItemTmp;
										// Saves the chosen string under "bitratehd" and marks it
										// for the next opening of this dialog.
										saveUserPreferences(SETTINGS_VARNAME, mPrefValues.get(mSelectedItem));
									}
								}
							});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setSingleChoiceItems(
							mPrefOptions.toArray(new CharSequence[mPrefOptions.size()]), mSelectedItem,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									mSelectedItemTmp = item;
								}
							});
					builder.create().show();
				}
			});
		}

		View settingsBitrateArSD = view.findViewById(R.id.settingsBitrateArSD);
		if (settingsBitrateArSD != null) {
			settingsBitrateArSD.setOnClickListener(new View.OnClickListener() {
				
				// Archive SD bitrate under "archivebitratesd", using the same cached flow as the
				// live bitrate rows.
				private final String SETTINGS_VARNAME = "archivebitratesd";

				private ArrayList<String> mPrefOptions;
				private ArrayList<String> mPrefValues;
				private int mSelectedItem = -1;
				private int mSelectedItemTmp = -1;
				private JSONObject settings, mSettings;
				private String mSettingsValue;
				private JSONArray mSettingsList;
				
				@Override
				public void onClick(View v) {
					if (settings == null) {
						loadUserPreferences(SETTINGS_VARNAME, new AjaxCallback<JSONObject>() {
							
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								if (json != null) {
									// Success
									settings = json;
									showDialog();
								} else {
									// Fail
									settings = null;
									Toast.makeText(getView().getContext(), getString(R.string.toast_ajax_error) + status.getCode(), Toast.LENGTH_LONG).show();
								}
							}
						});
					} else {
						showDialog();
					}
				}

				private void showDialog() {
					// The option text and saved value come straight from the server list strings.
					if (mPrefOptions == null) {
						try {
							mSettings = settings.getJSONObject("settings");
							mSettingsValue = mSettings.getString("value");
							mSettingsList = mSettings.getJSONArray("list");
						} catch (JSONException jsone) {
							return;
						}
						
						mPrefOptions = new ArrayList<String>();
						mPrefValues = new ArrayList<String>();
						for (int i = 0; i < mSettingsList.length(); i++) {
							try {
								String item = mSettingsList.getString(i);
								mPrefOptions.add( item );
								mPrefValues.add( item );
								if (mSettingsValue.equals(item)) {
									mSelectedItem = i;
								}
							} catch (JSONException e) {
								continue;
							}
						}
					}
					
					mSelectedItemTmp = -1;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.settings_bitrate_ar_sd);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (mSelectedItemTmp >= 0) {
										mSelectedItem = mSelectedItemTmp;
										// Saves under "archivebitratesd".
										saveUserPreferences(SETTINGS_VARNAME, mPrefValues.get(mSelectedItem));
									}
								}
							});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setSingleChoiceItems(
							mPrefOptions.toArray(new CharSequence[mPrefOptions.size()]), mSelectedItem,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									mSelectedItemTmp = item;
								}
							});
					builder.create().show();
				}
				
			});
		}

		View settingsBitrateArHD = view.findViewById(R.id.settingsBitrateArHD);
		if (settingsBitrateArHD != null) {
			settingsBitrateArHD.setOnClickListener(new View.OnClickListener() {
				
				// Archive HD bitrate under "archivebitratehd", using the same cached flow.
				private final String SETTINGS_VARNAME = "archivebitratehd";

				private ArrayList<String> mPrefOptions;
				private ArrayList<String> mPrefValues;
				private int mSelectedItem = -1;
				private int mSelectedItemTmp = -1;
				private JSONObject settings, mSettings;
				private String mSettingsValue;
				private JSONArray mSettingsList;
				
				@Override
				public void onClick(View v) {
					if (settings == null) {
						loadUserPreferences(SETTINGS_VARNAME, new AjaxCallback<JSONObject>() {
							
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								if (json != null) {
									// Success
									settings = json;
									showDialog();
								} else {
									// Fail
									settings = null;
									Toast.makeText(getView().getContext(), getString(R.string.toast_ajax_error) + status.getCode(), Toast.LENGTH_LONG).show();
								}
							}
						});
					} else {
						showDialog();
					}
				}

				private void showDialog() {
					// Built once after the first successful load. Later openings reuse the lists
					// and mSelectedItem.
					if (mPrefOptions == null) {
						try {
							mSettings = settings.getJSONObject("settings");
							mSettingsValue = mSettings.getString("value");
							mSettingsList = mSettings.getJSONArray("list");
						} catch (JSONException jsone) {
							return;
						}
						
						mPrefOptions = new ArrayList<String>();
						mPrefValues = new ArrayList<String>();
						for (int i = 0; i < mSettingsList.length(); i++) {
							try {
								String item = mSettingsList.getString(i);
								mPrefOptions.add( item );
								mPrefValues.add( item );
								if (mSettingsValue.equals(item)) {
									mSelectedItem = i;
								}
							} catch (JSONException e) {
								continue;
							}
						}
					}
					mSelectedItemTmp = -1;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.settings_bitrate_ar_hd);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (mSelectedItemTmp >= 0) {
										mSelectedItem = mSelectedItemTmp;
										// Saves under "archivebitratehd".
										saveUserPreferences(SETTINGS_VARNAME, mPrefValues.get(mSelectedItem));
									}
								}
							});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setSingleChoiceItems(
							mPrefOptions.toArray(new CharSequence[mPrefOptions.size()]), mSelectedItem,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									mSelectedItemTmp = item;
								}
							});
					builder.create().show();
				}
				
			});
		}

		View settingsTimezone = view.findViewById(R.id.settingsTimezone);
		if (settingsTimezone != null) {
			settingsTimezone.setOnClickListener(new View.OnClickListener() {
				
				// Time zone: the server supplies only the current value under "timezone". The
				// options are a fixed list in this listener and are not read from the reply.
				private final String SETTINGS_VARNAME = "timezone";

				private ArrayList<String> mPrefOptions;
				private int mSelectedItem = -1;
				private int mSelectedItemTmp = -1;
				private JSONObject settings, mSettings;
				private String mSettingsValue;
				
				@Override
				public void onClick(View v) {
					if (settings == null) {
						loadUserPreferences(SETTINGS_VARNAME, new AjaxCallback<JSONObject>() {
							
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								if (json != null) {
									// Success
									settings = json;
									showDialog();
								} else {
									// Fail
									settings = null;
									Toast.makeText(getView().getContext(), getString(R.string.toast_ajax_error) + status.getCode(), Toast.LENGTH_LONG).show();
								}
							}
						});
					} else {
						showDialog();
					}
				}

				private void showDialog() {
					// Only settings.value is needed here, since the offsets come from the fixed
					// array below and not from a server list.
					if (mPrefOptions == null) {
						try {
							mSettings = settings.getJSONObject("settings");
							mSettingsValue = mSettings.getString("value");
						} catch (JSONException jsone) {
							return;
						}
						// Twenty-five offsets from "-12" to "+12", with positive values carrying a
						// plus sign and zero written as "0". A stored "+3" matches index 15, while
						// "3" without the sign matches nothing and leaves the dialog with no row
						// checked.
						String[] valueSet = new String[] {"-12", "-11", "-10", "-9", "-8", "-7", "-6", "-5", "-4",
								"-3", "-2", "-1", "0", "+1", "+2", "+3", "+4", "+5", "+6", "+7", "+8", "+9", "+10", "+11", "+12"};
						List<String> tmpList = Arrays.asList(valueSet);
						// Arrays.asList gives a fixed-size view of the array, and the copy turns
						// it into the ArrayList that the field holds.
						mPrefOptions = new ArrayList<String>(tmpList);
						for (int i = 0; i < mPrefOptions.size(); i++) {
							String item = mPrefOptions.get(i);
							if (mSettingsValue.equals(item)) {
								mSelectedItem = i;
							}
						}
					}
					mSelectedItemTmp = -1;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.settings_timezone);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (mSelectedItemTmp >= 0) {
										mSelectedItem = mSelectedItemTmp;
										// The offset string itself, for example "-5", is what the
										// server receives.
										saveUserPreferences(SETTINGS_VARNAME, mPrefOptions.get(mSelectedItem));
									}
								}
							});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setSingleChoiceItems(
							mPrefOptions.toArray(new CharSequence[mPrefOptions.size()]), mSelectedItem,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									mSelectedItemTmp = item;
								}
							});
					builder.create().show();
				}
				
			});
		}
		
		return view;
	}

	/**
	 * Builds the read URL by adding the setting key as the "var" query parameter to
	 * AppParams.SETTINGS_GET_URL, and runs the request through AQuery with a non-cancelable
	 * progress dialog attached. The caller's callback receives the reply, or null when the request
	 * failed, unless the reply carries error code "12"; in that case the callback never runs and
	 * updateToken is called instead. The view must exist, since both contexts come from it.
	 */
	public void loadUserPreferences(String var, AjaxCallback<JSONObject> callback) {
		Uri.Builder builtUri = Uri.parse(AppParams.SETTINGS_GET_URL).buildUpon();
		builtUri.appendQueryParameter("var", var);
		String url = builtUri.build().toString();
		ProgressDialog progress = new ProgressDialog(mView.getContext());
        progress.setMessage(getString(R.string.progress_settings_load));
        progress.setCancelable(false);
        progress.setIndeterminate(true);
		AQuery aq = new AQuery(getView().getContext()).progress(progress);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// optJSONObject returns null when there is no "error" object, so normal replies
				// skip straight to the caller's callback.
				if (json != null && json.optJSONObject("error") != null) {
					String error_code = json.optJSONObject("error").optString("code");
					if (error_code.equals("12")) {
						updateToken();
						return;
					}
				}
				callback.callback(url, json, status);
			}
		});
	}

	/**
	 * Starts ReloginActivity and returns at once. No result is awaited, and the request that
	 * triggered it is not repeated.
	 */
	protected void updateToken() {
		Intent intent = new Intent(getActivity(), ReloginActivity.class);
		startActivity(intent);
	}

	/**
	 * Sends one setting as the var and val query parameters on AppParams.SETTINGS_SET_URL.
	 * appendQueryParameter encodes both, so "+3" reaches the server as an encoded plus rather than
	 * a space. Replies other than error code "12" go to onSaveUserPreferences.
	 */
	private void saveUserPreferences(String var, String val) {
		Uri.Builder builtUri = Uri.parse(AppParams.SETTINGS_SET_URL).buildUpon();
		builtUri.appendQueryParameter("var", var);
		builtUri.appendQueryParameter("val", val);
		String url = builtUri.build().toString();
		ProgressDialog progress = new ProgressDialog(mView.getContext());
        progress.setMessage(getString(R.string.progress_settings_save));
        progress.setCancelable(false);
        progress.setIndeterminate(true);
		AQuery aq = new AQuery(getView().getContext()).progress(progress);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null && json.optJSONObject("error") != null) {
					String error_code = json.optJSONObject("error").optString("code");
					if (error_code.equals("12")) {
						updateToken();
						return;
					}
				}
				onSaveUserPreferences(url, json, status);
			}
		});
	}

	private void changeUserProtectCode(String oldCode, String newCode) {
		// Stored before the request, because only the reply handler knows whether the server
		// accepted, and it needs the code to update the local copy.
		tmpNewCode = newCode;
		Uri.Builder builtUri = Uri.parse(AppParams.SETTINGS_SET_URL).buildUpon();
		// The new code is sent twice, as new_code and as confirm_code, since the dialog hands over
		// a single new value.
		builtUri.appendQueryParameter("var", "pcode");
		builtUri.appendQueryParameter("old_code", oldCode);
		builtUri.appendQueryParameter("new_code", newCode);
		builtUri.appendQueryParameter("confirm_code", newCode);
		String url = builtUri.build().toString();
		ProgressDialog progress = new ProgressDialog(mView.getContext());
        progress.setMessage(getString(R.string.progress_settings_save));
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        // Only the base URL is logged here, not the codes in the query.
        Log.d("MainSettingsSave", AppParams.SETTINGS_SET_URL);
		AQuery aq = new AQuery(getView().getContext()).progress(progress);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null && json.optJSONObject("error") != null) {
					String error_code = json.optJSONObject("error").optString("code");
					if (error_code.equals("12")) {
						updateToken();
						return;
					}
				}
				onSaveUserPreferences(url, json, status);
			}
		});
	}

	/**
	 * Turns a save reply into mError, checking in this order: an "error" object's message means
	 * failure; a top-level "message" means success; a reply with neither "message" nor "settings"
	 * gets a fixed failure text; a reply with "settings" means success. A null reply, or an error
	 * object without a message, gets one of the string-resource errors.
	 */
	public void onSaveUserPreferences(String url, JSONObject json, AjaxStatus status) {
		mError = "";
	    if (json != null) {
    		Log.d("MainSettingsSave", json.toString());
	    	try {
	    		if (json.has("error")) {
	    			mError = json.getJSONObject("error").getString("message");
	    		} else if (json.has("message")) {
	    			mError = "";
	    		} else if (!json.has("settings")) {
	    			mError = "Returned Settings Status Incorrect";
	    		}
			} catch (JSONException e) {
				mError = getString(R.string.toast_server_response_error);
			}
	    } else {
	    	mError = getString(R.string.toast_server_invalid_data);
	    }
	    // An empty mError means success, so only this branch touches local state and the host
	    // activity's result.
	    if (!mError.isEmpty()) {
	    	Toast.makeText(mView.getContext(), mError, Toast.LENGTH_SHORT).show();
	    } else {
	    	// Only the protect-code change puts old_code in its URL, so this check keeps
	    	// "protect_code" from being overwritten after an ordinary setting save.
	    	if (url.contains("old_code")) {
	    		mPreferences.edit().putString("protect_code", tmpNewCode).commit();
	    	}
			// Marks the host activity's result as RESULT_OK after any successful save.
			getActivity().setResult(Activity.RESULT_OK);
			Toast.makeText(mView.getContext(), getString(R.string.progress_settings_saved), Toast.LENGTH_SHORT).show();
	    }

	}
	
	@Override
	public int getTitleId() {
		// Title shown for this fragment by whatever hosts it.
		return R.string.fragment_title_settings;
	}

	@Override
	public void refreshFragment() {
	}

}
