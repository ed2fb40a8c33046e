-- The plug-in's tables, made when missing. {prefix} is database.table of config.yml.
CREATE TABLE IF NOT EXISTS `{prefix}_krimbuy` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `world` VARCHAR(64) NOT NULL,
  `pass` VARCHAR(50) DEFAULT '',
  `ownerid` INT NULL,
  `sellerid` INT NULL,
  `bx` INT NOT NULL DEFAULT 0, `by` INT NOT NULL DEFAULT 0, `bz` INT NOT NULL DEFAULT 0,
  `tx` INT NOT NULL DEFAULT 0, `ty` INT NOT NULL DEFAULT 0, `tz` INT NOT NULL DEFAULT 0,
  `blockx` INT NOT NULL, `blocky` INT NOT NULL, `blockz` INT NOT NULL,
  `lastpay` INT NOT NULL DEFAULT 0,
  `price` INT NOT NULL DEFAULT 0,
  `paid` INT NOT NULL DEFAULT 0,
  `noloose` INT NOT NULL DEFAULT 0,
  `kaufzeit` INT NOT NULL DEFAULT 0,
  `pricexp` INT NOT NULL DEFAULT 0,
  `ruleset` VARCHAR(64) NOT NULL,
  `level` INT NOT NULL DEFAULT 1,
  -- The owner's uuid, name and last login, copied from the players table.
  `ownerUUID` VARCHAR(36) NULL,
  `buyer` VARCHAR(32) NULL,
  `lastonline` INT NULL,
  `seller` VARCHAR(36) NULL
);
CREATE TABLE IF NOT EXISTS `{prefix}_krimbuy_players` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `uuid` VARCHAR(36) NOT NULL UNIQUE,
  `name` VARCHAR(32) NOT NULL DEFAULT '',
  `lastonline` INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS `{prefix}_krimbuy_rules` (
  `ruleset` VARCHAR(64) NOT NULL,
  `level` INT NOT NULL,
  `price` INT NOT NULL DEFAULT 0,
  `pricexp` INT NOT NULL DEFAULT 0,
  `height` INT NOT NULL DEFAULT 10,
  `depth` INT NOT NULL DEFAULT 0,
  `rent` INT NOT NULL DEFAULT 0,
  `controlblockheight` INT NOT NULL DEFAULT 1,
  `autocleartype` INT NOT NULL DEFAULT 1,
  `cansell` DOUBLE NOT NULL DEFAULT 100,
  `maxlotsperplayer` INT NOT NULL DEFAULT 0,
  `private` INT NOT NULL DEFAULT 1,
  `requiredpermission` VARCHAR(255) NOT NULL DEFAULT '',
  `group` VARCHAR(24) NOT NULL DEFAULT '',
  `buyingprohibited` INT NOT NULL DEFAULT 0,
  `roofrequired` INT NOT NULL DEFAULT 0,
  `pvp` INT NOT NULL DEFAULT 0,
  `giveperms` VARCHAR(255) NOT NULL DEFAULT '',
  `bottom` VARCHAR(255) NOT NULL DEFAULT '',
  `blocks` VARCHAR(255) NOT NULL DEFAULT '',
  `autofree` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ruleset`, `level`)
);
CREATE TABLE IF NOT EXISTS `{prefix}_krimbuy_floors` (
  `id` INT NOT NULL PRIMARY KEY,
  `floor` MEDIUMTEXT NOT NULL
);
