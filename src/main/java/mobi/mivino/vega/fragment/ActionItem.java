package mobi.mivino.vega.fragment;

/** One action of a VegaActionList: its id, icon, title and summary. */
class ActionItem {
    int id;
    int icon;
    int title;
    int summary;
}
