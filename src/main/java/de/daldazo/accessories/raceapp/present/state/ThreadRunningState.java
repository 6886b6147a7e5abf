/*
 * Empty ThreadState implementation for the running state, with no members.
 */
package de.daldazo.accessories.raceapp.present.state;

class ThreadRunningState implements ThreadState {

}
