// Stand-in for the social login plugin's marker interface: the sign-in service and the real
// plugin's dependencies can't be had here.
package ee.forgr.capacitor.social.login;

public interface ModifiedMainActivityForSocialLoginPlugin {
	void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin();
}
