package com.solrirel.actions;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;

interface LicenseService {
   License2 getLicense(boolean onlineCheck);
   void setLicenseKey(String key);
   boolean isLicensed();

   boolean hasFeature(Feature feature);
   void enableFeature(Feature feature);

   ServerResponse getServerClient();
   String resolveValue(String valueKey);

   void refresh();
   void activate(String key, String desc) throws LicenseException;
}
