package androidx.databinding;

/**
 * The mapper the data binding runtime loads by this name: it merges the app's mapper, which adds
 * the mappers of the libraries the app depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    // Only the app's mapper is added here; it brings in the library mappers.
    addMapper(new com.brimemex.lock.DataBinderMapperImpl());
  }
}
