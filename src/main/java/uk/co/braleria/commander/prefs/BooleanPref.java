/*
 * Keeps one boolean preference key in step with an optional check box: bindCheckBox loads the
 * stored value (or the default) into the box, applyIfNecessary writes the box state back only when
 * it differs, and isThisPref matches change events for the same node and key.
 */
package uk.co.braleria.commander.prefs;

import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

public class BooleanPref{
	private JCheckBox jcb;
	private Preferences prefs;
	private String prefKey;
	private final boolean defaultValue;
	
	public BooleanPref(Preferences prefs,String prefKey,boolean defaultValue){
		this.prefs=prefs;
		this.prefKey=prefKey;
		this.defaultValue=defaultValue;
	}
	
	public void bindCheckBox(JCheckBox jcb){
		this.jcb=jcb;
		jcb.setSelected(getValue());
	}
	
	public void applyIfNecessary(){
		if(jcb!=null){
			boolean userValue=jcb.isSelected();
			boolean prefsValue=getValue();
			if(userValue!=prefsValue){
				prefs.putBoolean(prefKey,userValue);
			}
		}
	}
	
	public boolean getValue(){
		return prefs.getBoolean(prefKey,defaultValue);
	}
	
	public boolean isThisPref(PreferenceChangeEvent evt){
		return evt.getNode().equals(prefs) 
					&& prefKey.equals(evt.getKey());
			
	}

	public Preferences getPrefs(){
		return prefs;
	}
}
