/*
 * Starts the Capacitor host activity and registers both native plugins before super.onCreate, so
 * the bridge it builds includes them.
 */
package br.com.torravo.retro;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(RetroFilesPlugin.class);
    registerPlugin(SaveVaultPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
