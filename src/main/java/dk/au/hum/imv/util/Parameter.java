/*
 * A key and value pair with no setters, built only through the static with factory.
 */
package dk.au.hum.imv.util;

public class Parameter {

	private String key;
	private Object value;
	
	private Parameter(String key, Object value){
		this.key = key;
		this.value = value;
	}
	
	public static Parameter with(String key, Object value) {
		return new Parameter(key, value);
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
	
	
}
