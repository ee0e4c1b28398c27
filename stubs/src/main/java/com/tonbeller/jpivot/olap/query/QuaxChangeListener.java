// Replaces JPivot: notified when a quax changes.
package com.tonbeller.jpivot.olap.query;

public interface QuaxChangeListener {
	void quaxChanged(Quax quax);
}
