/*
 * Package-private empty interface implemented by the finished, running and stopped state classes.
 */
package de.daldazo.accessories.raceapp.present.state;

interface ThreadState {
}
