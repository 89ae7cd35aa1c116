/*
 * Holds one directory entry as Gson maps it from JSON, passes it between Android components in
 * Parcel form, and turns its phone numbers and departments into flat strings and back. Phone
 * numbers arrive as mobile_phones maps and become PhoneNumber objects only when getPhoneNumbers
 * first runs. packPhoneNumbers with unpackPhoneNumbers, and packDepartmentsAsString with
 * setDepartmentsFromDb, are matching pairs, so each reader must accept exactly what its writer
 * produces. Two entries are equal when their extension strings match. The static status helpers
 * classify an integer status code without touching any instance.
 */
package com.zenvavan.glocomgo.pw.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvavan.glocomgo.ui.main.BaseContact;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Extension implements Parcelable, BaseContact {
    public static final String KEY_DEPARTMENTS = "deparments";
    public static final String TAG = Extension.class.getSimpleName();

    /**
     * Parcelable factory: createFromParcel delegates to the Parcel constructor, which depends on
     * writeToParcel's field order.
     */
    public static final Creator<Extension> CREATOR = new Creator<Extension>() {
        @Override
        public Extension createFromParcel(Parcel in) {
            return new Extension(in);
        }

        @Override
        public Extension[] newArray(int size) {
            return new Extension[size];
        }
    };
    /**
     * Gson builds instances through the public no-arg constructor, so a key missing from the JSON
     * keeps these initial values: empty strings, empty lists, and -1 for the int fields.
     */
    @SerializedName("departments")
    private List<String> departments = new ArrayList<>();
    @SerializedName("description")
    private String description = "";
    @SerializedName("dnd")
    private int dnd = -1;
    @SerializedName("email")
    private String email = "";
    @SerializedName("extension")
    private String extension = "";
    @SerializedName("hint")
    private int hint = -1;
    @SerializedName("location")
    private String location = "";
    @SerializedName("name")
    private String name = "";
    @SerializedName("online_duration")
    private int onlineDuration = -1;
    @SerializedName("protocol")
    private String protocol = "";
    @SerializedName("queue_member_status")
    private int queueMemberStatus = -1;
    @SerializedName("title")
    private String title = "";
    @SerializedName("videosupport")
    private String videoSupport = "";
    @SerializedName("voicemail")
    private String voiceMail = "";
    @SerializedName("avatar")
    private String avatarFileName = "";
    /**
     * Raw form of the numbers, which getPhoneNumbers converts into phoneNumbers.
     */
    @SerializedName("mobile_phones")
    private List<Map<String, String>> mobilePhones = new ArrayList<>();
    @SerializedName("show_in_app")
    private int showInApp = -1;
    /**
     * Filled from mobile_phones by getPhoneNumbers, or set directly by setPhoneNumbers or the
     * Parcel constructor.
     */
    private List<PhoneNumber> phoneNumbers = new ArrayList<>();
    private boolean favorite = false;

    public Extension() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them, because a Parcel carries no
     * field names. showInApp comes last in both methods, after favorite, although it is declared
     * earlier, so a new field must go in the same place in both.
     */
    protected Extension(Parcel in) {
        departments = in.createStringArrayList();
        description = in.readString();
        dnd = in.readInt();
        email = in.readString();
        extension = in.readString();
        hint = in.readInt();
        location = in.readString();
        name = in.readString();
        onlineDuration = in.readInt();
        protocol = in.readString();
        queueMemberStatus = in.readInt();
        title = in.readString();
        videoSupport = in.readString();
        voiceMail = in.readString();
        avatarFileName = in.readString();
        mobilePhones = new ArrayList<>();
        // readList appends into the list created just above, so mobilePhones is never null after
        // unparceling.
        in.readList(mobilePhones, Map.class.getClassLoader());
        phoneNumbers = in.createTypedArrayList(PhoneNumber.CREATOR);
        favorite = in.readByte() != 0;
        showInApp = in.readInt();
    }

    @Override
    public int getType() {
        return TYPE_EXTENSION;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDnd() {
        return dnd;
    }

    public void setDnd(int dnd) {
        this.dnd = dnd;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getHint() {
        return hint;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOnlineDuration() {
        return onlineDuration;
    }

    public void setOnlineDuration(int onlineDuration) {
        this.onlineDuration = onlineDuration;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getQueueMemberStatus() {
        return queueMemberStatus;
    }

    public void setQueueMemberStatus(int queueMemberStatus) {
        this.queueMemberStatus = queueMemberStatus;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideoSupport() {
        return videoSupport;
    }

    public void setVideoSupport(String videoSupport) {
        this.videoSupport = videoSupport;
    }

    public String getVoiceMail() {
        return voiceMail;
    }

    public void setVoiceMail(String voiceMail) {
        this.voiceMail = voiceMail;
    }

    public int getShowInApp() {
        return showInApp;
    }

    public void setShowInApp(int showInApp) {
        this.showInApp = showInApp;
    }

    /**
     * Returns the phoneNumbers field itself, so changes a caller makes to the list show up in this
     * object.
     */
    public List<PhoneNumber> getPhoneNumbers() {
        // mobile_phones fills the list only while it is empty, so later calls add nothing again.
        if (phoneNumbers.isEmpty()) {
            for (Map<String, String> mobilePhone : mobilePhones) {
                // Each mobile_phones map contributes only its first key, as the number, and that
                // key's value, as the label. An empty map makes toArray()[0] throw.
                phoneNumbers.add(new PhoneNumber((String) mobilePhone.keySet().toArray()[0],
                        mobilePhone.get(mobilePhone.keySet().toArray()[0])));
            }
        }
        return phoneNumbers;
    }

    /**
     * A non-empty list set here stops getPhoneNumbers from converting mobile_phones.
     */
    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Appends to the current departments instead of replacing them, reading each element with
     * getAsString.
     */
    private void setDepartmentsFromJsonArray(JsonArray jsonArray) {
        for (JsonElement element :  jsonArray) {
            departments.add(element.getAsString());
        }
    }

    /**
     * Adds one PhoneNumber for every key of every object in the array, passing the key first and
     * its value second, the same argument order getPhoneNumbers uses. Values are read with
     * getAsString.
     */
    private void setPhoneNumbersFromJson(JsonArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            Set<Map.Entry<String, JsonElement>> entrySet = jsonArray.get(i).getAsJsonObject().entrySet();
            for(Map.Entry<String, JsonElement> entry : entrySet) {
                String label = entry.getKey();
                String number = entry.getValue().getAsString();
                phoneNumbers.add(new PhoneNumber(label, number));
            }
        }
    }

    /**
     * Joins the entries as number:label pairs separated by ';', with nothing after the last. For
     * example, 555/Home and 777/Work give "555:Home;777:Work", and an empty list gives an empty
     * string.
     */
    public static String packPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        StringBuilder packedPhoneNumbers = new StringBuilder();
        for (int i = 0; i < phoneNumbers.size(); i++) {
            packedPhoneNumbers.append(phoneNumbers.get(i).phoneNumber);
            packedPhoneNumbers.append(":");
            packedPhoneNumbers.append(phoneNumbers.get(i).label);

            if(i != phoneNumbers.size() - 1)
                packedPhoneNumbers.append(";");
        }

        Logger.i(TAG, "packedPhoneNumbers=" + packedPhoneNumbers.toString());
        return packedPhoneNumbers.toString();
    }

    /**
     * Reverses packPhoneNumbers: "555:Home;777:Work" splits on ';' into two pieces, and each piece
     * splits on ':' into number and label. A blank or whitespace-only input gives an empty list. A
     * piece without ':' throws ArrayIndexOutOfBoundsException at splitS[1], and any text after a
     * second ':' is dropped.
     */
    public static List<PhoneNumber> unpackPhoneNumbers(String packedPhonenumbers) {
        Logger.d(TAG, "unpackPhoneNumbers packedNumbers=" + packedPhonenumbers);
        List<PhoneNumber> numbersList = new ArrayList<>();

        if(packedPhonenumbers.trim().isEmpty() ) return numbersList;

        String[] splitString = packedPhonenumbers.split(";");
        for (String s: splitString) {
            String[] splitS = s.split(":");
            numbersList.add(new PhoneNumber(splitS[0], splitS[1]));
        }
        return numbersList;
    }

    /**
     * Appends "|||" after every department, the last included, so Sales and Support give
     * "Sales|||Support|||". setDepartmentsFromDb reads this form back.
     */
    public String packDepartmentsAsString() {
        String depString = "";
        for(int i = 0; i < departments.size(); i++) {
            depString += departments.get(i) + "|||";
        }
        return depString;
    }

    /**
     * Display form with a space after each department, so the result ends in a space: "Sales
     * Support ".
     */
    public String getDepartmentsAsString() {
        String depString = "";
        for(int i = 0; i < departments.size(); i++) {
            depString += departments.get(i) + " ";
        }
        return depString;
    }

    /**
     * The pipes are escaped because split takes a regex. split drops trailing empty strings, so
     * "Sales|||Support|||" yields exactly Sales and Support. Wrapping the result in a new
     * ArrayList keeps the list open to later appends.
     */
    public void setDepartmentsFromDb(String departments) {
        this.departments = new ArrayList<>(Arrays.asList(departments.split("\\|\\|\\|")));
    }

    public List<String> getDepartments() {
        return departments;
    }

    public String getAvatarFileName() {
        return avatarFileName;
    }

    public void setAvatarFileName(String avatarFileName) {
        this.avatarFileName = avatarFileName;
    }

    /**
     * Reads the field directly rather than through getPhoneNumbers, so it returns "" until the
     * list has been filled by getPhoneNumbers, setPhoneNumbers or the Parcel constructor.
     */
    public String getDefaultPhoneNumber() {
        return phoneNumbers.size() > 0 ?
                phoneNumbers.get(0).phoneNumber:
                "";
    }

    @Override
    public String toString() {
        return "Extension{" +
                "departments=" + departments +
                ", description='" + description + '\'' +
                ", dnd=" + dnd +
                ", email='" + email + '\'' +
                ", extension='" + extension + '\'' +
                ", hint=" + hint +
                ", location='" + location + '\'' +
                ", name='" + name + '\'' +
                ", onlineDuration=" + onlineDuration +
                ", protocol='" + protocol + '\'' +
                ", queueMemberStatus=" + queueMemberStatus +
                ", title='" + title + '\'' +
                ", videoSupport='" + videoSupport + '\'' +
                ", voiceMail='" + voiceMail + '\'' +
                ", avatarFileName='" + avatarFileName + '\'' +
                ", mobilePhones=" + mobilePhones +
                ", phoneNumbers=" + phoneNumbers +
                ", favorite=" + favorite +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the contract the Parcel constructor reads back, with showInApp last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(departments);
        dest.writeString(description);
        dest.writeInt(dnd);
        dest.writeString(email);
        dest.writeString(extension);
        dest.writeInt(hint);
        dest.writeString(location);
        dest.writeString(name);
        dest.writeInt(onlineDuration);
        dest.writeString(protocol);
        dest.writeInt(queueMemberStatus);
        dest.writeString(title);
        dest.writeString(videoSupport);
        dest.writeString(voiceMail);
        dest.writeString(avatarFileName);
        dest.writeList(mobilePhones);
        dest.writeTypedList(phoneNumbers);
        // favorite travels as one byte, 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeInt(showInApp);
    }

    /**
     * Equality rests only on the extension string: two entries with the same extension are equal
     * whatever their other fields hold. hashCode uses the same string, so sets and maps keep one
     * entry per extension.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Extension extension1 = (Extension) o;

        return extension != null ?
                extension.equals(extension1.extension) :
                extension1.extension == null;

    }

    @Override
    public int hashCode() {
        return extension != null ? extension.hashCode() : 0;
    }


    /**
     * These helpers compare raw status codes; a status of 2 satisfies both isDnd and isOnCall.
     */
    public static boolean isDnd(int status) {
        return status == 2;
    }

    /**
     * -1 is also the value the int fields keep when the JSON omits them, so passing such a default
     * reads as true here.
     */
    public static boolean isOfflineOnPhone(int status) {
        return status == -1 ||
                status == 4;
    }

    public static boolean isOnCall(int status) {
        return status == 8 ||
                status == 16 ||
                status == 1 ||
                status == 2;
    }
}
