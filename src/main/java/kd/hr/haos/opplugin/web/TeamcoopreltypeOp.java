/*
 * Makes sure name and orgteamtype are loaded into the operation's entities, then adds a
 * TeamcoopreltypeValidator built on those same two field keys after the base validators.
 */
package kd.hr.haos.opplugin.web;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.haos.opplugin.web.validate.TeamcoopreltypeValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class TeamcoopreltypeOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator reads these two keys, so this list and the constructor arguments below
        // must change together.
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("orgteamtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new TeamcoopreltypeValidator("name", "orgteamtype"));
    }

}
