/*
 * Marker activity that GxOutputGenerator announces as user-visible on start and completion.
 */
package org.tmatesoft.gitx.event;

import org.tmatesoft.util.event.GxActivity;

public class GxModuleDiscoveryActivity extends GxActivity {

}
