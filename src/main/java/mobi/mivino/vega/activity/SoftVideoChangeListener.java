package mobi.mivino.vega.activity;

/** Video acceleration changed: audio acceleration and the bandwidth hints follow. */
class SoftVideoChangeListener extends SoftCodecChangeListener {
}
