/*
 * Activity type whose duration prefixes every line GxOutputGenerator publishes.
 */
package org.tmatesoft.gitx.event;

import org.tmatesoft.util.event.GxActivity;

public class GxModuleSyncActivity extends GxActivity {

}
