/*
 * Evaluation of a track; ALL_GOOD is its only value.
 */
package galsavio.tamjb.Interfaces;

public enum TrackEvaluation
{
    ALL_GOOD
}
