/*
 * Carries the fields of a meeting response request in the inherited SyncCollection store: a
 * collection id, a request id and the user's answer. The nested UserResponse enum links each
 * answer to a numeric id, which valueOf(Integer) maps back to the constant.
 */
package com.pelvitec.eas.protocol.entity;

/**
 * Holds data for a MeetingResponse request
 */
public class EasMeetingResponse extends SyncCollection {
    
    public enum UserResponse {
        ACCEPTED(1),
        TENTATIVE(2),
        DECLINED(3);
        
        private int mId;
        
        private UserResponse(int id) {
            mId = id;
        }
        
        /**
         * Overloads the built-in valueOf(String): a null id and any id other than 1, 2 or 3 throw
         * IllegalArgumentException, so 2 gives TENTATIVE and 4 is rejected.
         */
        public static UserResponse valueOf(Integer id) {
            if (id == null) throw new IllegalArgumentException("ID must not be NULL!");
            
            UserResponse response;
            switch (id) {
                case 1: response = ACCEPTED; break;
                case 2: response = TENTATIVE; break;
                case 3: response = DECLINED; break;
                default: throw new IllegalArgumentException("No enum const found for ID: " + id);
            }
            return response;
        }
        
        public Integer getId() {
            return mId;
        }
    }
    
    public UserResponse getUserResponse() {
        // Casts whatever is stored under the key, so only a UserResponse, or nothing, may be put
        // there; anything else throws ClassCastException.
        return (UserResponse) getItem(PROPERTY_USER_RESPONSE);
    }
    
    public String getCollectionId() {
        return getString(PROPERTY_COLLECTION_ID);
    }
    
    public String getRequestId() {
        return getString(PROPERTY_REQUEST_ID);
    }
    
    public void setCollectionId(String collectionId) {
        addItem(PROPERTY_COLLECTION_ID, collectionId);
    }
    
    public void setRequestId(String requestId) {
        addItem(PROPERTY_REQUEST_ID, requestId);
    }
    
    public void setUserResponse(UserResponse userResponse) {
        addItem(PROPERTY_USER_RESPONSE, userResponse);
    }
}
