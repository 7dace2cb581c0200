/*
 * Gives typed access to payment settings kept in one ParameterMap under ConfigKey entries. Reading
 * a list-valued key that is absent creates a default list and stores it in the map, so a getter
 * can change the config. getMode falls back to DEFAULT_MODE and getScale to 1.0 when nothing is
 * set. The map is either created here or handed in and shared with the caller.
 */
package config.store;

import config.terminal.AmountMode;
import config.terminal.TerminalConfig;

import pdf.content.DashPatternOperator;

import config.data.ElementList;
import config.data.ElementType;
import config.data.ParameterMap;
import config.data.ConfigKey;

import config.api.ConfigHolder;

/**
 * Klasse für die Verwaltung von {@link PaymentSettings} Einstellungen
 */
public class PaymentSettings implements ConfigHolder {

	private final ParameterMap config;
	
	public static final String DEFAULT_MODE = "S";
	public static final String ALTERNATE_MODE = "D";

	public PaymentSettings() {
		this.config = new ParameterMap();
	}

	@Override
	public ParameterMap getConfig() {
		return this.config;
	}
	
	public TerminalConfig getTerminalConfig() {
		ElementList elementList = (ElementList) config.getValue(ConfigKey.TERMINAL_CONFIG);
		if(elementList == null) {
			elementList = new ElementList();
			// The default terminal list holds three DEFAULT_TERMINAL_VALUE entries and is stored,
			// so later reads see the same list.
			elementList.add(ElementType.DEFAULT_TERMINAL_VALUE);
			elementList.add(ElementType.DEFAULT_TERMINAL_VALUE);
			elementList.add(ElementType.DEFAULT_TERMINAL_VALUE);
			config.setValue(ConfigKey.TERMINAL_CONFIG, elementList);
		}
		return new TerminalConfig(elementList.getValues(), AmountMode.INSTANCE);
	}
	
	public String getMode() {
		String s = config.getString(ConfigKey.MODE);
		return s == null ? DEFAULT_MODE : s;
	}
	
	public float getScale() {
		return config.getFloat(ConfigKey.SCALE, 1.0f);
	}
	
	/**
	 * Reads the element list from the config.
	 * @return A wrapper around a copy of the element list.
	 */
	public DashPatternOperator getElementList() {
		ElementList elementList = (ElementList) config.getValue(ConfigKey.ELEMENT_LIST);
		if(elementList == null) {
			elementList = new ElementList();
			elementList.add(ElementType.DEFAULT_ELEMENT_VALUE);
			config.setValue(ConfigKey.ELEMENT_LIST, elementList);
		}
		// The stored list object itself is not handed out; the wrapper gets a new ElementList
		// filled from it.
		ElementList clonedElementList = new ElementList();
		clonedElementList.addList(elementList);
		return new DashPatternOperator(clonedElementList);
	}

	public void setTerminalConfig(TerminalConfig terminalConfig) {
		ElementList elementList;
		// A null config stores null under the key; otherwise the values are placed in a fresh
		// ElementList.
		if(terminalConfig != null) {
			 elementList = new ElementList();
			 elementList.setValues(terminalConfig.values);
		}
		else {
			elementList = null;
		}
		config.setValue(ConfigKey.TERMINAL_CONFIG, elementList);
	}
	
	public void setMode(String mode) {
		config.setString(ConfigKey.MODE, mode);
	}
	
	public void setScale(float scale) {
		config.setFloat(ConfigKey.SCALE, scale);
	}
	
	/**
	 * Writes the element list to the config.
	 * @param elementList The element list which should be set.
	 */
	public void setElementList(ElementList elementList) {
		if(elementList == null) {
			elementList = null;
		}
		config.setValue(ConfigKey.ELEMENT_LIST, elementList);
	}

	/**
	 * The given map is kept as is, so setters here change the caller's map.
	 */
	public PaymentSettings(ParameterMap config) {
		this.config = config;
	}
}
