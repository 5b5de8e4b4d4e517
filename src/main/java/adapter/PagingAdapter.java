package adapter;

/**
 * The load-more adapter under the name the issue list uses; everything is in BaseAdapter.
 */
public abstract class PagingAdapter extends BaseAdapter {
}
