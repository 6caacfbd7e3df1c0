/*
 * Abstract MivorioActivity base whose subclasses must handle list item clicks.
 */
package com.mivorio.dev640835.app634405;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener { }
