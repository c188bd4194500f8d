/*
 * Stores users as one XML file each under a users directory and authenticates them, either
 * natively against a stored salted hash or temporary password, or through an LDAP authenticator
 * chosen per user from the environment settings. The constructor builds a cached file collection
 * whose loaded users invalidate their cache entry on save, and seeds an admin account with a
 * temporary password when none exists. Password policy (length, age, character categories, name
 * content, history) is read from the environment settings on each call. With no environment the
 * manager is read-only: password restrictions are off and password changes through
 * ensureValidPassword are refused.
 */
package com.dorsavia.psrv.http.auth;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.FSCollection;
import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.fmk2.util.evt.FireListEventsImpl;
import com.dorsavia.fmk2.util.evt.FireListEventsTrait;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.common.Authentication;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.util.pwd.CredentialsHasher;
import com.dorsavia.util.pwd.CredentialsHasherFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Serves as both the user store and the native Authenticator; getAuthenticator hands back this
 * object for native users and the LDAP authenticator otherwise.
 */
public class FSAuthManager implements AuthManager, Authenticator, FireListEventsTrait {
    
    private static final Log log = Logging.get(FSAuthManager.class);

    /**
     * Configured with noClone, so lock, unlock and setPassword work on user.copy() and only save
     * the modified copy.
     */
    protected final FSCollectionIfc<PsrvUser> collection;
    /**
     * Time source for password update timestamps and password ages, so tests or callers sharing
     * the timer see consistent times.
     */
    private final LLTimer timer;
    /**
     * Produces the 16-byte salts generated in setPassword.
     */
    private final SecureRandom secureRandom;
    /**
     * Null means read-only mode; getConfig dereferences it, so every settings read must be guarded
     * by isReadOnly or an env check first.
     */
    private final Environment env;
    private final File dir;

    /**
     * Null when LDAP is disabled or there is no environment; getAuthenticator replaces it whenever
     * the LDAP settings differ from those it was built with.
     */
    private PsrvLdapAuthenticator ldapAuthenticator;

    public FSAuthManager(CSOptions opt, Environment env, File dir) {
        // Only checked when JVM assertions are enabled; the directory name is otherwise not
        // enforced.
        assert dir.getName().equals("users");
        this.env = env;
        this.dir = dir;
        timer = SharedTimer.getDefault(opt.getAppContext());
        try{
            // The checked exception for an unavailable algorithm is rethrown unchecked, so
            // construction fails outright.
            secureRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            throw ExceptUtils.rethrow(e);
        }
        // Logins must be word characters optionally joined by single dots or hyphens: "john.doe"
        // and "a-b.c" match, "john..doe" and ".x" do not. The events field is already initialised
        // here because Java runs field initialisers before the constructor body, even though it is
        // declared further down.
        collection = new FSCollection<>(dir, PsrvUser.class, u -> u.asConfig().toXML())
                .fileName("user.xml")
                .validIdRegex(Pattern.compile("\\w+(?:[.-]\\w+)*", Pattern.MULTILINE))
                .schema(S.User._SCHEMA)
                .idField(S.User.LOGIN)
                .asConfigFunc(PsrvUser::asConfig)
                .events(events)
                .cached()
                .noClone();
        // Each user loaded from disk gets a save hook that drops its cached entry, so the next
        // lookup rereads the saved file.
        collection.constructor((file, cfg) -> {
            FSUser user = new FSUser(file, cfg);
            user.onSave(u -> collection.invalidate(u.getLogin()));
            return user;
        });
        // Seeds the admin account only on first run, when no admin item exists yet.
        if(!collection.hasItem("admin")) {
            createDefaultUserList();
        }
        // Without an environment no LDAP authenticator is built, and getAuthenticator always
        // returns this object.
        if (env != null) {
            ldapAuthenticator = createLdapAuthenticator(getConfig());
        }
    }

    /**
     * Returns null when LDAP is disabled in the environment settings, which leaves the field null
     * and lets ldapConfigChanged report a change once LDAP is enabled.
     */
    protected PsrvLdapAuthenticator createLdapAuthenticator(Config config) {
        if (S.EnvSettings.AUTHENTICATION_LDAP_ENABLED.getBool(getConfig())) {
            return new PsrvLdapAuthenticator(config);
        }
        return null;
    }
    
    /**
     * Read-only means there is no environment to read settings from; the message in
     * ensureValidPassword ties this mode to booting.
     */
    private boolean isReadOnly() {
        return env == null;
    }
        
    private Config getConfig() {
        return env.getSettingsConfig();
    }
    
    
    /**
     * The short-circuit on isReadOnly keeps getConfig from being reached with a null environment.
     */
    private boolean isPasswordRestrictionDisabled() {
        return isReadOnly() || !S.EnvSettings.ENABLE_PASSWORD_RESTRICTIONS.get(getConfig());
    }
    private int getMinPasswordLength() {
        return S.EnvSettings.MIN_PASSWORD_LENGTH.get(getConfig());
    }

    private int getMinMatchedCategories() {
        return S.EnvSettings.MIN_MATCHED_CATEGORIES.get(getConfig());
    }

    private int getMaxPasswordHistorySize() {
        return S.EnvSettings.MAX_PASSWORD_HISTORY_SIZE.get(getConfig());
    }

    /**
     * A zero minimum age in read-only mode means no minimum lifetime applies.
     */
    private long getMinPasswordAge() {
        if (isReadOnly()) return 0;
        return S.EnvSettings.MIN_PASSWORD_AGE.get(getConfig());
    }

    /**
     * In read-only mode getPasswordAge returns -1, so this cap is never actually compared with an
     * age.
     */
    private long getMaxPasswordAge() {
        if (isReadOnly()) return Integer.MAX_VALUE;
        return S.EnvSettings.MAX_PASSWORD_AGE.get(getConfig());
    }
    
    /**
     * The admin starts with a temporary password equal to its login and super-user rights;
     * checkCredentials compares it directly until setPassword removes it.
     */
    private void createDefaultUserList() {
        addUser(new FSUser(collection.getDir(), Configs.create(
                S.User.LOGIN, "admin",
                S.User.TMP_PASSWORD, "admin",
                S.User.SUPER_USER, true
        )));
    }

    /**
     * Admins and the no-environment case always authenticate natively. Otherwise the LDAP
     * authenticator is rebuilt if its settings changed, and the user's own authentication choice
     * wins over the default. For example, a user with none set and LDAP enabled goes to LDAP,
     * while a user explicitly set to LDAP while LDAP is disabled gets an IllegalArgumentException.
     */
    private Authenticator getAuthenticator(PsrvUser user) {
        if (env == null || PsrvUserUtils.isAdmin(user)) {
            return this;
        }
        Config config = getConfig();
        // Rebuilding here picks up settings edited at runtime without restarting the manager.
        if (ldapConfigChanged(config)) {
            ldapAuthenticator = createLdapAuthenticator(config);
        }
        boolean ldapEnabled = S.EnvSettings.AUTHENTICATION_LDAP_ENABLED.getBool(config);
        Optional<Authentication> userAuthentication = Optional.ofNullable(user.getAuthentication());
        // An explicit per-user setting takes precedence; otherwise the default follows the global
        // LDAP flag.
        Authentication authentication = userAuthentication.orElse(ldapEnabled ? Authentication.LDAP : Authentication.NATIVE);
        switch(authentication) {
            case LDAP -> {
                if(!ldapEnabled) {
                    String msg = user.getId() + " has its authentication set to LDAP but LDAP is disabled";
                    log.warn(msg);
                    throw new IllegalArgumentException(msg);
                }
                // The returned LDAP authenticator rejects every login if its underlying connection
                // object failed to initialise.
                return ldapAuthenticator;
            }
            case NATIVE -> {
                return this;
            }
            // Any other Authentication value is rejected rather than silently falling back to
            // native.
            default -> throw new IllegalArgumentException("unknown authentication associated to " + user.getLogin());
        }
    }

    /**
     * True when LDAP is enabled but no authenticator exists, or when the LDAP settings differ from
     * those the current one was built from. With LDAP disabled and no authenticator it is false,
     * so the field stays null.
     */
    private boolean ldapConfigChanged(Config config) {
        boolean ldapEnabled = S.EnvSettings.AUTHENTICATION_LDAP_ENABLED.getBool(config);
        if(ldapAuthenticator == null)
            return ldapEnabled;
        return !ldapAuthenticator.isSameConfig(config);
    }

    /**
     * Validate user password
     * @param login User login
     * @param pass Password to check
     * @return The user if the password is valid, null otherwise
     */
    @Override
    public PsrvUser validateUser(String login, String pass) {
        // Unknown logins are logged and return null without running any authenticator.
        PsrvUser user = collection.get(login, false);
        if(user == null) {
            log.warn("Unknown user login attempt: %s", login);
            return null;
        }
        return validateUser(user, pass);
    }

    @Override
    public PsrvUser validateUser(PsrvUser user, String pass) {
        // Delegates to the authenticator chosen for this user and turns its boolean into the user
        // or null.
        return getAuthenticator(user).checkCredentials(user, pass) ? user : null;

    }

    @Override
    public boolean checkCredentials(PsrvUser user, String pass) {
        Config cfg = user.asConfig();
        String hashed = S.User.HASH.get(cfg);
        // A missing hash is only logged here; the hash check below still runs with it.
        if(hashed == null) {
            log.warn("User '%s' has no hash. Password should be updated.", user.getId());
        }

        String tmpPassword = S.User.TMP_PASSWORD.get(user.asConfig());
        // Without a temporary password the user goes through the expiry check and then the hash
        // comparison.
        if(tmpPassword == null) {

            long passwordAge = getPasswordAge(user);
            // Expiry is checked before the password itself, so an expired account is rejected even
            // with the right password. For example, with a 90-day maximum and a last update 91
            // days ago the login fails. An age of -1 (restrictions off, or no update timestamp)
            // skips the check.
            if(passwordAge != -1 && passwordAge >= getMaxPasswordAge()) {
                log.warn("Login attempt failed user password expired: %s", user.getId());
                return false;
            }


            try {
                // A char array copy is used so it can be zeroed after a failed check.
                char[] charArrayPass = pass.toCharArray();
                // Check password
                if(checkPassword(charArrayPass, S.User.HASH.get(cfg),
                        S.User.SALT.get(cfg))) {
                    return true;
                }
                Arrays.fill(charArrayPass, (char) 0);
            } catch (Exception e) {
                // A hasher failure, such as a malformed hash or salt, propagates unchecked instead
                // of counting as a wrong password.
                throw new RuntimeException(e);
            }
        } else {
            // Temporary passwords skip the age check and are compared as UTF-8 bytes with
            // MessageDigest.isEqual; a null password never matches.
            log.warn("User '%s' is using a temporary password.", user.getId());
            if(pass != null && MessageDigest.isEqual(pass.getBytes(StandardCharsets.UTF_8),
                    tmpPassword.getBytes(StandardCharsets.UTF_8))) {
                return true;
            }
        }
        log.warn("Invalid password in login attempt: %s", user.getId());
        return false;
    }

    @Override
    public long getPasswordAge(PsrvUser user) {
        // -1 means no age applies: either restrictions are off or no update timestamp was ever
        // stored (0). For example, now = 1,000,000 and last update = 400,000 give an age of
        // 600,000 ms.
        if(isPasswordRestrictionDisabled()) return -1;
        long now = timer.getTimeProvider().currentTimeMillis();
        long lastPasswordUpdate = S.User.PASSWORD_UPDATE_TIMESTAMP.get(user.asConfig());
        if(lastPasswordUpdate == 0) return -1;
        return (now - lastPasswordUpdate);
    }

    @Override
    public long getPasswordExpireIn(PsrvUser user) {
        // The result is clamped at zero: a max of 1000 and an age of 1200 give 0. An age of -1
        // yields max + 1, here 1001.
        if(isPasswordRestrictionDisabled()) return Integer.MAX_VALUE;
        long left = getMaxPasswordAge() - getPasswordAge(user);
        return left <= 0 ? 0 : left;
    }

    @Override
    public void ensureValidPassword(PsrvUser user, String pass) {
        // Changes are refused outright in read-only mode; the LDAP authenticator's validation
        // always throws, so LDAP users cannot set a local password.
        if (isReadOnly()) {
            throw new RuntimeException("Passwords cannot be changed when the PSRV is booting");
        }
        getAuthenticator(user).validatePasswordBeforeUpdate(user, pass);
    }

    @Override
    public void validatePasswordBeforeUpdate(PsrvUser user, String pass) {
        // Every rule is checked and all violations are collected, so one exception reports all
        // problems together.
        if(isPasswordRestrictionDisabled()) return;
        StringBuilder errors = new StringBuilder();

        int minPasswordLength = getMinPasswordLength();
        // Check password length
        if(pass.length() < minPasswordLength) {
            errors.append("\n - Passwords must be at least ").append(minPasswordLength).append(" characters long (yours is ").append(pass.length()).append(" characters long).");
        }

        long passwordAge = getPasswordAge(user);
        long minPasswordAge = getMinPasswordAge();
        // The minimum lifetime applies only to a known age and a non-temporary password. With a
        // 24-hour minimum and an age of 20 hours, the message reads "24 hours (4 hour(s) left)".
        // With 30 minutes left it says "less than 1". Integer division truncates, so 4.5 hours
        // left shows as 4.
        if(!S.User.TMP_PASSWORD.isSet(user.asConfig()) && passwordAge != -1 && passwordAge<minPasswordAge) {
            errors.append("\n - Passwords must have a minimum lifetime of ").append((minPasswordAge/ TimeUnit.HOURS.toMillis(1)))
                    .append(" hours (")
                    .append((minPasswordAge-passwordAge)>TimeUnit.HOURS.toMillis(1)?(minPasswordAge-passwordAge)/ TimeUnit.HOURS.toMillis(1):"less than 1")
                    .append(" hour(s) left).");
        }

        // Check password does not contain first or last name
        String lowerPass = pass.toLowerCase();
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        // Empty names are skipped because every string contains the empty string, which would
        // otherwise reject all passwords.
        if((firstName!=null && firstName.length()>0 && lowerPass.contains(firstName.toLowerCase())) ||
           (lastName!=null && lastName.length()>0 && lowerPass.contains(lastName.toLowerCase()))) {
            errors.append("\n - Passwords cannot contains your first or last name.");
        }

        // Check charset composition
        int numberUpper=0;
        int numberLower=0;
        int numberNumeric=0;
        int numberSymbol=0;
        // Each flag is set to 1, not incremented, so the sum counts the distinct categories
        // present (0 to 4). Any character outside ASCII letters and digits, including accented
        // letters, counts as a symbol. For example, "abcD1" matches 3 categories.
        for(int c:pass.toCharArray()) {
            if(c>='A' && c<='Z') {
                numberUpper = 1;
            } else if (c>='a' && c<='z') {
                numberLower = 1;
            } else if(c>='0' && c<='9') {
                numberNumeric = 1;
            } else {
                numberSymbol = 1;
            }
        }
        // The setting is compared directly with the category count, so a value above 4 can never
        // be satisfied.
        if((numberUpper+numberLower+numberNumeric+numberSymbol) < getMinMatchedCategories()) {
            errors.append("\n - Passwords must contain characters from at least ").append(getMinMatchedCategories()).append(" of the 4 categories: English uppercase letters, lowercase letters, base 10-digits and non-alphabetic characters.");
        }
        try {
            String hashStr = S.User.HASH.get(user.asConfig());
            char[] charArrayPass = pass.toCharArray();
            // The current password is checked first. Only when the new one differs, or there is no
            // hash, is it compared against each stored history entry. A malformed history entry is
            // logged and skipped so the remaining entries are still checked.
            if(hashStr == null || !checkPassword(charArrayPass, hashStr,S.User.SALT.get(user.asConfig()))) {
                for (PreviousPassword previousPassword : CfgUser.getPreviousPasswords(user)) {
                    try {
                        if (checkPassword(charArrayPass, previousPassword.getHash(), previousPassword.getSalt())) {
                            errors.append("\n - Passwords cannot not be reused until ").append(getMaxPasswordHistorySize()).append(" additional passwords have been created.");
                            break;
                        }
                    } catch(Exception ignored) {
                        log.warn("Malformed previous hash/salt for user %s", user.getId());
                    }
                }
            } else {
                // Reusing the current password reports a history size one larger than for matching
                // an older entry.
                errors.append("\n - Passwords cannot not be reused until ").append(getMaxPasswordHistorySize() + 1).append(" additional passwords have been created.");
            }
            Arrays.fill(charArrayPass, (char) 0);
        } catch(Exception e) {
            log.warn("Malformed hash/salt for user %s", user.getId());
        }

        // Nothing is thrown when every rule passed; the caller then proceeds with the change.
        if(errors.length()!=0) {
            throw new RuntimeException("New password do not match password requirements:" + errors);
        } 
    }


    @Override
    public boolean isUserLocked(PsrvUser user) {
        // Reads the lock flag from the user object as given; it does not reload from disk.
        return S.User.LOCKED.get(user.asConfig());
    }

    @Override
    public void lock(PsrvUser user) {
        // The copy keeps the collection's instance unchanged until save writes the file and fires
        // the user's save listeners.
        PsrvUser u = user.copy();
        S.User.LOCKED.set(u.asConfig(), true);
        u.save();
    }

    @Override
    public void unlock(PsrvUser user) {
        PsrvUser u = user.copy();
        S.User.LOCKED.set(u.asConfig(), false);
        u.save();
    }

    @Override
    public void setPassword(String login, char[] pass) throws Exception {
        // History must be updated before the new hash is written, because updatePreviousPasswords
        // reads the current HASH and SALT from the config.
        PsrvUser u = getUser(login).copy();
        if(!isPasswordRestrictionDisabled()) {
            updatePreviousPasswords(u);
        }
        setPassword(u.asConfig(), pass);
        // The caller's array is zeroed once hashed, so callers must not reuse it afterwards.
        Arrays.fill(pass, (char) 0); // Clear password
        u.save();
    }

    @Override
    public PsrvUser getUser(String login, boolean strict) {
        return collection.get(login, strict);
    }

    @Override
    public Collection<PsrvUser> getUsers() {
        return collection.getAll();
    }

    @Override
    public void addUser(PsrvUser user) {
        collection.addFromConfig(user.getId(), user.asConfig());
    }

    @Override
    public void removeUser(String login, boolean checkAdmin) {
        // The admin guard applies only when checkAdmin is true; internal callers can still remove
        // the admin.
        if(checkAdmin && PsrvUserUtils.isAdmin(login)) {
            throw new IllegalStateException("Cannot remove admin user");
        }
        collection.remove(login);
    }

    @Override
    public void updateUser(PsrvUser user) {
        collection.update(user.getId(), user);
    }

    /**
     * Returns the index of the oldest password in the provided list
     * @param previousPasswords Password list
     * @return Index of the oldest password, or -1 if the list is empty
     */
    private int getOldestPasswordIndex(List<PreviousPassword> previousPasswords) {
        // A linear scan keeps the first entry holding the smallest timestamp when there are ties;
        // an empty list leaves -1.
        int index = 0;
        int minIndex = -1;
        long minTimestamp = Long.MAX_VALUE;
        for(PreviousPassword password:previousPasswords) {
            long timestamp = password.getTimestamp();
            if(timestamp < minTimestamp) {
                minIndex = index;
                minTimestamp = timestamp;
            }
            index++;
        }
        return minIndex;
    }

    /**
     * Pushes the current hash, salt and update time into the history, evicting at most one oldest
     * entry first. For example, with a maximum of 5 and 4 entries stored, the oldest is removed
     * and the new one added, keeping 4 entries plus the current password, so 5 hashes are
     * remembered. Lowering the maximum does not shrink a longer existing history, since each call
     * removes only one entry.
     */
    private void updatePreviousPasswords(PsrvUser user) {
        String previousPasswordNodeName = S.User.previousPassword._SCHEMA.getName();
        Config userCfg = user.asConfig();
        String oldHash = S.User.HASH.get(userCfg);
        // A user with no hash yet, such as one on a temporary password, has nothing to record.
        if(oldHash==null) {
            return;
        }
        PreviousPassword newEntry = new CfgPreviousPassword(
                Configs.create(
                        S.User.previousPassword.HASH, oldHash,
                        S.User.previousPassword.SALT, S.User.SALT.get(userCfg),
                        S.User.previousPassword.TIMESTAMP, S.User.PASSWORD_UPDATE_TIMESTAMP.get(userCfg)
                )
        );
        List<PreviousPassword> previousPasswords = CfgUser.getPreviousPasswords(user);
        if(previousPasswords.size()>=getMaxPasswordHistorySize()-1) {
            int index = getOldestPasswordIndex(previousPasswords);
            if(index!=-1) {
                // remove the oldest previous password
                userCfg.removeNodeMatching(previousPasswordNodeName, previousPasswords.get(index).asConfig());
            }
        }
        userCfg.addNode(previousPasswordNodeName, newEntry.asConfig());
    }

    private boolean checkPassword(char[] pass, String hashStr, String saltStr) throws Exception {
        // The hasher is chosen from the stored hash string itself, so hashes made by older
        // algorithms still verify.
        CredentialsHasher hasher = CredentialsHasherFactory.getCredentialsHasher(hashStr, null);
        return hasher.checkCredentials(pass, hashStr, saltStr);
    }

    public void setPassword(Config user, char[] pass) throws Exception {
        // A fresh 16-byte random salt is drawn for every password set.
        byte[] salt = new byte[16];
        secureRandom.nextBytes(salt);
        // Only the exact system property value "true" selects legacy hashing.
        boolean forceLegacyHashes = "true".equals(System.getProperty("forceLegacyHashes"));
        CredentialsHasher hasher = CredentialsHasherFactory.getDefaultCredentialsHasher(forceLegacyHashes, null);
        String prefixedHash = hasher.hashCredentials(null, pass, salt);
        S.User.HASH.set(user, prefixedHash);
        S.User.SALT.set(user, hasher.bytesToString(salt));
        // The new timestamp restarts the password age used for the minimum-lifetime and expiry
        // rules.
        S.User.PASSWORD_UPDATE_TIMESTAMP.set(user, timer.getTimeProvider().currentTimeMillis());
        // Removing the temporary password makes checkCredentials switch to the hash path.
        S.User.TMP_PASSWORD.remove(user); // Remove temporary password (if any)
    }

    @Override 
    public File getDir() {
        return dir;
    }
    
    @Override
    public PsrvUser addUser(Config cfg) {
        return collection.addFromConfig(cfg);
    }

    @Override
    public PsrvUser addOrUpdateUser(Config cfg) {
        return collection.addOrUpdate(S.User.LOGIN.get(cfg), cfg);
    }
    @Override
    public PsrvUser addUser(String login) {
        // Creates or updates a user from a config holding only the login.
        return collection.addOrUpdate(login, Configs.create("login", login));
    }

    /**
     * Supplies the full user list when listeners ask for PsrvUser items; any other type is
     * rejected with its class name.
     */
    private final FireListEventsImpl events = new FireListEventsImpl(
            this, type -> {
        if (type == PsrvUser.class) {
            return getUsers();
        } else {
            throw new RuntimeException(type.getName());
        }
    });

    @Override
    public FireListEvents events() {
        return events;
    }

    /**
     * Credential properties that updateUser can copy from the stored config when the incoming one
     * omits them.
     */
    private static final Property<?>[] AUTH_PROPS = {
            S.User.HASH, S.User.SALT, S.User.ALGORITHM,
            S.User.TMP_PASSWORD, S.User.PASSWORD_UPDATE_TIMESTAMP
    };

    /**
     * Child nodes that updateUser always takes from the stored config, whatever the caller sends.
     */
    private static final Schema[] AUTH_NODES = {
            S.User.previousPassword._SCHEMA
    };

    @Override
    public PsrvUser updateUser(String id, Config cfg, boolean preventAuthPropLoss) {
        Config old = collection.getConfig(id);
        // For example, an incoming config without HASH gets the stored HASH copied over, so
        // editing profile fields cannot wipe the credentials.
        if(preventAuthPropLoss){
            for (Property<?> pty : AUTH_PROPS) {
                if (!pty.isSet(cfg))
                    pty.set(cfg, pty.getString(old));
            }
        }
        // Password history is always replaced by the stored history, deduplicated, so callers
        // cannot edit it through this method even when preventAuthPropLoss is false.
        for (Schema node : AUTH_NODES) {
            String nodeName = node.getName();
            cfg.removeNodes(nodeName);
            old.streamNodes(nodeName).distinct()
                    .forEach(nodeCfg -> cfg.addNode(nodeName, nodeCfg));

        }
        return collection.addOrUpdate(id, cfg);
    }
}
