/*
 * Turns service package JSON into a list of known features for the account's active package and
 * keeps it as one static instance. The constructor maps each package name to its features, picks
 * the package named by "activePackage", and stores a copy of its list. A caller-supplied array can
 * replace that list. Every replacement runs the dependency filter, so SOFT_REMOTE never remains
 * without MSE. Other classes in the package query and trim the list through has and remove.
 */
package com.vallenex.android.backoffice.session;

import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the feature set of the active service package of an account.<br />
 * Use setFeatures to replace the current feature set with a given one.
 */
public class ServicePackage {
	
	private static final String TAG = ServicePackage.class.getSimpleName();
	
	private static final String HADRCODED_FEATURE_SET = "_hardcoded_feature_set";
	
	private String mActivePackageName;
	private FeatureList mCurrentFeatureSet;
	
	/**
	 * Equality compares the sums of element hash codes, so the same features in any order compare
	 * equal.
	 */
	public class FeatureList extends ArrayList<Feature> {
		private static final long serialVersionUID = 1L;
		
		public FeatureList() {}
		
		public FeatureList(int capacity) { super(capacity); }
		
		@Override
		public boolean equals(Object object) {
			return object != null && object instanceof FeatureList && hashCode() == object.hashCode();
		}
		
		@Override
		public int hashCode() {
			int result = 0;
			for (Feature feat : this) {
				result += feat.hashCode();
			}
			
			return result;
		}
	}
	
	public enum Feature {
		EPG("EPG"), 
		VOD("VOD Catalog"), 
		REMOTE_SCHEDULER("Remote Scheduling Mobile"), 
		PLAYBACK("Video playback"), 
		MSE("Multiscreen Experience"),
		SOFT_REMOTE("Soft Remote Control"), 
		RECOMMENDATIONS("Recommendations"), 
		CATCHUP_TV("Mobile CatchUp TV"), 
		RESTART_TV("Mobile Restart TV"), 
		REVERSE_EPG("Mobile Reverse EPG");
		
		private String mKey;
		
		private Feature (String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}
		
		/**
		 * Matches on the server's display key, not the enum name, so "VOD Catalog" gives VOD. An
		 * unknown key gives null.
		 */
		public static Feature getByKey(String key) {
			for (Feature feat : Feature.values()) {
				if (feat.getKey().equals(key)) {
					return feat;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Replaced on every instantiate call and shared by all callers of has and remove.
	 */
	private static ServicePackage mInstance;
	
	protected ServicePackage(JSONObject servicePackageData) {
		HashMap<String, FeatureList> packageFeatureMap = new HashMap<String, ServicePackage.FeatureList>();
		JSONObject jsonPackages = servicePackageData.optJSONObject("packages");
		if (jsonPackages != null) {
			// The server may send "package" as an array or as a single object, and a single object
			// is wrapped so that one loop handles both.
			JSONArray packages = jsonPackages.optJSONArray("package");
			if (packages == null) {
				JSONObject singlePackage = jsonPackages.optJSONObject("package");
				if (singlePackage != null) {
					packages = new JSONArray();
					packages.put(singlePackage);
				}
			}
			
			if (packages != null) {
				int numberOfPackages = packages.length();
				for (int i = 0; i < numberOfPackages; i++) {
					JSONObject pack = packages.optJSONObject(i);
					if (pack != null) {
						String packageName = pack.optString("name", null);
						if (packageName != null) {
							FeatureList featureList = new FeatureList();
							JSONObject jsonFeatures = pack.optJSONObject("features");
							if (jsonFeatures != null) {
								JSONArray features = jsonFeatures.optJSONArray("feature");
								// As with packages, a lone "feature" object is wrapped. If neither
								// form is present, the package gets an empty list.
								if (features == null) {
									features = new JSONArray();
									JSONObject singleFeature = jsonFeatures.optJSONObject("feature");
									if (singleFeature != null) {
										features.put(singleFeature);
									}
								}
								
								if (features != null) {
									int numberOfFeatures = features.length();
									for (int j = 0; j < numberOfFeatures; j++) {
										JSONObject feature = features.optJSONObject(j);
										if (feature != null) {
											String featureKey = feature.optString("name");
											if (featureKey != null) {
												Feature realFeature = Feature.getByKey(featureKey);
												if (realFeature != null) {
													// Duplicate names in a package are added again,
													// because the list does not deduplicate.
													featureList.add(realFeature);
												} else {
													ItvLog.d(TAG, "Unknown feature " + featureKey);
												}
											}
										}
									}
								}
							}
							
							// A repeated package name overwrites the earlier entry.
							packageFeatureMap.put(packageName, featureList);
						}
					}
				}
			}
		}
		
		mActivePackageName = servicePackageData.optString("activePackage", null);
		
		// If "activePackage" is missing or names no parsed package, this lookup yields null and
		// setFeatures stores an empty list.
		List<Feature> activeFeatures = packageFeatureMap.get(mActivePackageName);
		setFeatures(activeFeatures);
		
		ItvLog.d(TAG, mCurrentFeatureSet.toString());
	}
	
	/**
	 * A null filter keeps the parsed active features. Any non-null array, even an empty one,
	 * replaces them.
	 */
	public static void instantiate(JSONObject servicePackageData, Feature... filter) {
		mInstance = new ServicePackage(servicePackageData);
		if (filter != null) {
			mInstance.setFeatures(filter);
		}
	}
	
	public static boolean isInstantiated() {
		return mInstance != null && mInstance.mCurrentFeatureSet != null;
	}
	
	/**
	 * Throws the checked InstantiationException instead of returning null, so callers must catch
	 * it even after isInstantiated.
	 */
	static ServicePackage getInstance() throws InstantiationException {
		if (mInstance == null) {
			throw new InstantiationException(ServicePackage.class.getSimpleName() + " is not instantiated");
		}
		
		return mInstance;
	}
	
	/**
	 * SOFT_REMOTE depends on MSE, so it is removed whenever MSE is absent.
	 */
	private void filterDependencies() {
		if (!has(Feature.MSE)) {
			remove(Feature.SOFT_REMOTE);
		}
	}
	
	boolean has(Feature feature) {
		return mCurrentFeatureSet.contains(feature);
	}
	
	/**
	 * Removes only the first occurrence and returns whether the feature was present.
	 */
	boolean remove(Feature feature) {
		return mCurrentFeatureSet.remove(feature);
	}
	
	private FeatureList setFeatures(List<Feature> features) {
		if (features == null) {
			features = new FeatureList();
		}
		
		// Copying into a new list keeps the caller's list unchanged and allows removal, which the
		// fixed-size Arrays.asList view used by the overload would reject.
		mCurrentFeatureSet = new FeatureList(features.size());
		mCurrentFeatureSet.addAll(features);
		filterDependencies();
		
		return mCurrentFeatureSet;
	}
	
	public FeatureList setFeatures(Feature... features) {
		return setFeatures(Arrays.asList(features));
	}
	
}
