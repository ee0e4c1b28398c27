// Stand-in for the host's macro guide (BI server): a row of t_macro_guide.
package bof.macro;

public class MacroGuide implements IMacroGuide {
	final String id, resId, name, content;

	MacroGuide(String id, String resId, String name, String content) {
		this.id = id;
		this.resId = resId;
		this.name = name;
		this.content = content;
	}

	public String getId() {
		return id;
	}
}
