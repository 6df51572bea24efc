CREATE TABLE bMobile (vers INTEGER, isEncrypted INTEGER DEFAULT 0, bMobile TEXT)
//
INSERT INTO bMobile (vers, isEncrypted, bMobile) VALUES (1, 0, 'bMobile')
