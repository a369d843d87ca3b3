package de.torrera.settings;

/**
 * Interface fuer die Fragments, die Kinder im Settings Kontext sind
 *
 */
public interface SettingsBaseFragment {
}
