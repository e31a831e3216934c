package mobi.mivino.vega.activity;

/** One entry of the help: a heading (no body) or a section with its HTML body. */
class HelpSection {
    String title;
    String body;
}
