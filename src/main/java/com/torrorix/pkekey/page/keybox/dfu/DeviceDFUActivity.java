/*
 * An empty activity that inherits all its behaviour from BaseAppCompatActivity.
 */
package com.torrorix.pkekey.page.keybox.dfu;

import com.torrorix.pkekey.base.BaseAppCompatActivity;

public class DeviceDFUActivity  extends BaseAppCompatActivity {
}
