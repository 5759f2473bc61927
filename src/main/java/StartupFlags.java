/**
 * Two constant flags, each set to false by a static helper.
 */
interface StartupFlags {

   boolean primaryFlag = initPrimaryFlag();
   boolean secondaryFlag = initSecondaryFlag();

   static boolean initPrimaryFlag() {
      return false;
   }

   static boolean initSecondaryFlag() {
      return false;
   }
}
