/*
 * Marker type for the detector a scanner holds.
 */
package detection

interface Detector
