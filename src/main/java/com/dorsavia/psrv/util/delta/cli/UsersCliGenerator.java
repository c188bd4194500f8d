/*
 * Writes a "# Users" section: deletions by login first, then additions and edits. For each
 * addition or edit, ConfigCliGenerator completes the line after the login with dash-style options
 * forced onto a single line.
 */
package com.dorsavia.psrv.util.delta.cli;

import com.dorsavia.psrv.util.delta.GenOptions;
import com.dorsavia.psrv.util.delta.UserDelta;
import com.dorsavia.psrv.util.delta.UsersDelta;

class UsersCliGenerator {
    private final UsersDelta delta;
    private final StringBuilder out;
    private final GenOptions options;

    UsersCliGenerator(UsersDelta delta, StringBuilder out, GenOptions options) {
        this.delta = delta;
        this.out = out;
        this.options = options;
    }

    void generate() {
        // The header is written even when there are no user changes.
        out.append("# Users\n");
        delta.getDeleted().forEach(this::deleteUser);
        delta.getUpdated().forEach(this::updateUser);
    }

    private void updateUser(UserDelta user) {
        // New users get "user add" and existing ones "user edit"; in both cases the login follows,
        // then the changed properties.
        if(user.isNew()){
            out.append("user add ");
        }else{
            out.append("user edit ");
        }
        out.append(user.getLogin());
        ConfigCliGenerator gen = new ConfigCliGenerator(user.getDelta(), out, "", options);
        gen.setUseDash(true).setForceSingleLine(true).generate();
    }

    private void deleteUser(String login) {
        out.append("user delete ").append(login).append('\n');
    }

}
