/*
 * Abstract DashboardActivity base whose subclasses must handle list item clicks.
 */
package com.mivorio.dev640835.app634405;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener { }
