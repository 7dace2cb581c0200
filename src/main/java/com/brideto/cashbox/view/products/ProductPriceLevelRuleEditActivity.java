/*
 * Lets the user manage price-level rules. onCreate wires the buttons and list clicks to shared
 * handlers, each picked by an integer code, and writes a hint naming the default price level. It
 * then fills the list through setupAdapter, which loads the rules from
 * ProductPricingRule.getInactiveRules(). Database caches are cleared every time the screen pauses.
 */
package com.brideto.cashbox.view.products;

import android.os.Bundle;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.pepperm.cashbox.demo.R;

import app.notification.ThemedActivity;

import app.cashbox.ui.ButtonActionListener;

import ui.peripherals.DispatchCallback;

import app.database.DBManager;

import app.products.view.PriceLevelRuleAdapter;
import app.products.view.RuleEditClickListener;

import app.product.PriceLevel;
import app.product.ProductPricingRule;

public class ProductPriceLevelRuleEditActivity extends ThemedActivity {
	public final static int DEFAULT_RULE_INDEX = 0;
	public ListViewWithoutScrolling ruleListView;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		useLocalTheme = true;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_pricelevel_rules_edit);

		ButtonWithScaledImage infoBtn = (ButtonWithScaledImage) findViewById(R.id.infoBtn);
		ruleListView = (ListViewWithoutScrolling) findViewById(R.id.priceLevelRulesListView);
		TextView defaultHint = (TextView) findViewById(R.id.defaultHint);
		ButtonWithScaledImage addBtn = (ButtonWithScaledImage) findViewById(R.id.priceLevelRulesAddBtn);
		ButtonWithScaledImage closeBtn = (ButtonWithScaledImage) findViewById(R.id.closeBtn);
		ButtonWithScaledImage resetBtn = (ButtonWithScaledImage) findViewById(R.id.resetBtn);

		infoBtn.setOnClickListener(new ButtonActionListener(2));
		ruleListView.setOnItemClickListener(new DispatchCallback(3, this));
		
		// "$1" becomes the default level's name; when the default differs from levels[0], a second
		// sentence naming levels[0] is appended.
		String name1 = getString(R.string.txt_priceLevel_no_rule_infotext).replace("$1", PriceLevel.getDefault().getName());
		if(!PriceLevel.getDefault().getName().equals(PriceLevel.levels[0].getName())) {
			name1 += " " + getString(R.string.txt_priceLevel_no_rule_infotext2).replace("$1", PriceLevel.levels[0].getName());
		}
		defaultHint.setText(name1);
		
		// All three buttons share one listener type bound to this activity, told apart by the
		// codes 0, 1 and 2.
		addBtn.setOnClickListener(new RuleEditClickListener(this, 0));
		closeBtn.setOnClickListener(new RuleEditClickListener(this, 1));
		resetBtn.setOnClickListener(new RuleEditClickListener(this, 2));
		
		setupAdapter();
	}

	/**
	 * Builds a new adapter on every call and replaces the list's previous one, so calling it again
	 * reloads the rules.
	 */
	public final void setupAdapter() {
		PriceLevelRuleAdapter adapter = new PriceLevelRuleAdapter();
		adapter.setRules(ProductPricingRule.getInactiveRules(), this);
		ruleListView.setAdapter(adapter);
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Runs on every pause, including when the screen is closed.
		DBManager.cleanupCaches();
	}
}
