/*
 * Empty ThreadState implementation for the finished state, with no members.
 */
package de.daldazo.accessories.raceapp.present.state;

class ThreadFinishedState implements ThreadState {

}
