/*
 * Hosts a preference screen built from the prefs XML and wires its "export" and "import" entries
 * to backup actions. Each click first asks the PermissionActivity base for storage permission, and
 * a confirmation dialog appears only in onGranted. Only the dialog's positive button calls
 * MovieStorage to write or read the backup. Any exception from that call is logged and shown as a
 * toast.
 */
package by.renvitro.hdrezka;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import by.renvitro.hdrezki.R;

public class SettingsActivity extends PermissionActivity {
    /**
     * Casts getActivity to SettingsActivity, so this fragment works only inside this activity.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs);
            // findPreference returns null for a key absent from the XML, so prefs must define both
            // "export" and "import".
            findPreference("export").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            final SettingsActivity activity = (SettingsActivity) getActivity();
                            activity.requestStoragePermission(new PermissionCallback() {
                                @Override
                                public void onGranted() {
                                    activity.exportBackup();
                                }
                            });
                            return true;
                        }
                    });
            findPreference("import").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            final SettingsActivity activity = (SettingsActivity) getActivity();
                            activity.requestStoragePermission(new PermissionCallback() {
                                @Override
                                public void onGranted() {
                                    activity.importBackup();
                                }
                            });
                            return true;
                        }
                    });
        }
    }

    /**
     * Nothing is written until the positive button is pressed. The message warns that an existing
     * backup file is replaced, and "Отмена" (Cancel) closes the dialog with no action.
     */
    private void exportBackup() {
        new AlertDialog.Builder(this).setMessage("Начать експорт в файл 'hdrezka_backup'? Если файл существует он будет заменён!")
                .setPositiveButton("Да, продолжить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    MovieStorage.exportBackup(SettingsActivity.this);
                } catch (Exception ex) {
                    Logger.log(ex);
                    Toast.makeText(SettingsActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("Отмена", null).show();
    }

    /**
     * Confirms first because the import replaces the current favourites and history, as the
     * message warns. A failure is logged and its message toasted.
     */
    private void importBackup() {
        new AlertDialog.Builder(this).setMessage("Начать импорт из файла 'hdrezka_backup'? Текущий список избранного и история будут заменены!")
                .setPositiveButton("Да, продолжить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            MovieStorage.importBackup(SettingsActivity.this);
                        } catch (Exception ex) {
                            Logger.log(ex);
                            Toast.makeText(SettingsActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("Отмена", null).show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before the fragment is added, so the preference views use it. Replacing
        // into android.R.id.content puts the fragment at the root without a layout file.
        this.setTheme(AppSettings.getThemeStyle(this));
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
