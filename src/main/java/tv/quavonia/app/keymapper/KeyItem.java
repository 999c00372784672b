package tv.quavonia.app.keymapper;

/**
 * One function of the key mapper: its name, the key code the user pressed for it, and the code
 * that key is turned into. KeyManager stores the list as JSON.
 */
public class KeyItem {

    private String name;
    private Integer code;
    private Integer baseCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Integer getBaseCode() {
        return baseCode;
    }

    public void setBaseCode(Integer baseCode) {
        this.baseCode = baseCode;
    }
}
