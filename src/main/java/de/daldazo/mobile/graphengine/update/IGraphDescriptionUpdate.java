/*
 * Declares two callbacks that each receive a GraphDescription, one named for update progress and
 * one for completion.
 */
package de.daldazo.mobile.graphengine.update;

import de.daldazo.mobile.graphengine.model.GraphDescription;

public interface IGraphDescriptionUpdate {
    void updateGraphDescriptionFinished(GraphDescription graphDescription);
    void updateGraphDescriptionCallback(GraphDescription graphDescription);
}
