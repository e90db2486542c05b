/*
 * Adapts a WebRequest whose principal is a user to the user-principal request interface, adding
 * getUser to the inherited getters. The IAM user is resolved on the first call and kept in iamUser
 * for later calls.
 */
package zoho.internal.commons.file.startus.restapi.request;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.zoho.commons.file.stratus.restapi.request.UserPrincipalRESTAPIRequest;
import com.zoho.zos.sdk.application.rest.WebRequest;
import com.zoho.zos.sdk.application.rest.principal.UserPrincipal;

public class UserPrincipalRESTAPIRequestImpl extends RESTApiRequestImpl implements UserPrincipalRESTAPIRequest {

    private User iamUser;

    public static UserPrincipalRESTAPIRequest wrap(WebRequest webRequest){
        return new UserPrincipalRESTAPIRequestImpl(webRequest);
    }

    private UserPrincipalRESTAPIRequestImpl(WebRequest encapsulatingWebRequest) {

        super(encapsulatingWebRequest);

    }

    @Override
    public User getUser() throws IAMException {
        // The cast requires the principal to be a UserPrincipal, or it throws ClassCastException.
        // The user carried on the principal is preferred, and it is looked up by ZUID through
        // IAMProxy only when absent. If the lookup throws or returns null, nothing is kept, so the
        // next call tries again.
        if(iamUser == null){
            UserPrincipal userPrincipal = (UserPrincipal) encapsulatingWebRequest.getPrincipal();
            iamUser = userPrincipal.getIamUser().isPresent() ? userPrincipal.getIamUser().get()
                    : IAMProxy.getInstance().getUserAPI().getUserFromZUID(userPrincipal.getZuid());
        }
        return iamUser;
    }

}
