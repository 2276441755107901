-- Databases, tables and the application user for the lucky dip, the ticket generator and More.
-- Load as the database root: mysql < src/main/sql/schema.sql (safe to load again).

CREATE DATABASE IF NOT EXISTS `lucky_dip`;
CREATE DATABASE IF NOT EXISTS `vas`;

CREATE TABLE IF NOT EXISTS `lucky_dip`.`ticket` (
	`id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	`ticket_number` VARCHAR(32) NOT NULL UNIQUE,
	`service_id` INT NOT NULL DEFAULT 0,
	`winning` TINYINT(1) NOT NULL DEFAULT 0,
	`date` DATETIME NOT NULL,
	`usable` TINYINT(1) NOT NULL DEFAULT 1,
	KEY `date` (`date`)
);

CREATE TABLE IF NOT EXISTS `lucky_dip`.`used_tickets` (
	`id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	`msisdn` VARCHAR(20) NOT NULL,
	`ticket_number` VARCHAR(32) NOT NULL,
	`winner` TINYINT(1) NOT NULL DEFAULT 0,
	`ticket_id` INT NOT NULL,
	`timeStamp` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS `lucky_dip`.`settings` (
	`key` VARCHAR(64) NOT NULL PRIMARY KEY,
	`value` TEXT
);

CREATE TABLE IF NOT EXISTS `lucky_dip`.`messages` (
	`type` VARCHAR(64) NOT NULL,
	`number` INT NOT NULL,
	`message` TEXT NOT NULL,
	PRIMARY KEY (`type`, `number`)
);

CREATE TABLE IF NOT EXISTS `lucky_dip`.`air_responses` (
	`id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	`resp` INT NOT NULL,
	`msisdn` VARCHAR(20) NOT NULL,
	`price` INT NOT NULL,
	`data1` VARCHAR(64),
	`data2` VARCHAR(64),
	`transaction_id` INT NOT NULL
);

CREATE TABLE IF NOT EXISTS `lucky_dip`.`log` (
	`id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	`time_mills` BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS `vas`.`SMSService` (
	`ServiceID` INT NOT NULL PRIMARY KEY,
	`CMD` VARCHAR(64) NOT NULL,
	`ContentName` VARCHAR(255),
	`Description` VARCHAR(255),
	`SubscriptionText` TEXT,
	`TailSubscriptionText` TEXT,
	`AlreadySubscribed` TEXT
);

CREATE TABLE IF NOT EXISTS `vas`.`subscription` (
	`ID` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	`msisdn` VARCHAR(20) NOT NULL,
	`serviceid` INT NOT NULL,
	`parameters` VARCHAR(255) NOT NULL DEFAULT '',
	`timestamp` DATETIME NOT NULL,
	UNIQUE KEY `msisdn_serviceid` (`msisdn`, `serviceid`)
);

CREATE TABLE IF NOT EXISTS `vas`.`SMPP` (
	`ID` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	`Shortcode` VARCHAR(20) NOT NULL,
	`Enabled` TINYINT(1) NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS `vas`.`SMPPToSend` (
	`ID` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	`type` INT NOT NULL,
	`SMPPID` INT NOT NULL,
	`Receiver` VARCHAR(20) NOT NULL,
	`SMS` TEXT NOT NULL,
	`Priority` INT NOT NULL DEFAULT 0,
	`SendFrom` VARCHAR(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS `vas`.`BlockPassiveSubscription` (
	`id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	`msisdn` VARCHAR(20) NOT NULL
);

-- The draws update these two rows in place.
INSERT IGNORE INTO `lucky_dip`.`settings` (`key`, `value`) VALUES ('ticket_count', '0'), ('ticket_check_date', '');

-- The tails that the draws add after the ticket number.
INSERT IGNORE INTO `lucky_dip`.`messages` (`type`, `number`, `message`) VALUES
	('WINNER_TEXT', 1, 'Congratulations, your ticket wins airtime!'),
	('LOSER_TEXT', 1, 'No win this time, try again.');

CREATE USER IF NOT EXISTS 'taldaro'@'localhost' IDENTIFIED BY 'taldaro';
GRANT ALL PRIVILEGES ON `lucky_dip`.* TO 'taldaro'@'localhost';
GRANT ALL PRIVILEGES ON `vas`.* TO 'taldaro'@'localhost';
