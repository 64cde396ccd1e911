/* Stand-in for com.ibm.cics.core.comm (not the real product code): a connectable whose listeners can be removed. */
package com.ibm.cics.core.comm;

/**
 * An {@link IConnectable} that also takes listeners that are told which connectable failed, and
 * that can be removed again.
 */
public interface IConnectable2 extends IConnectable {

	void addListener(IConnectableListener2 listener);

	void removeListener(IConnectableListener2 listener);
}
